/*
 * Computes in-place radix-2 discrete Fourier transforms of complex data held as separate real and
 * imaginary arrays. setTFieldArray loads a vector for fft or ifft, and setTFieldMatrix loads a
 * matrix for fft2 or ifft2, which apply the one-dimensional routine to every row and then every
 * column. Results overwrite the loaded arrays, so the time-field and frequency-field getters
 * return the same storage, and its meaning depends on the last transform run. Each transformed
 * length must be a power of two, since the butterfly indices assume it.
 */
package com.qualelio.mmcard.parse;

public class FFT{
  /**
   * Length of the current one-dimensional transform; fft2 and ifft2 reset it for each pass.
   */
  int N;
  double xr[];
  double xi[];

  /**
   * Hold the loaded matrix, which fft2 and ifft2 transform in place.
   */
  double matrixR[][];
  double matrixI[][];
  int height, width;

  /**
   * Works on copies of the inputs, so the caller's arrays are left unchanged; xi0 must be at least
   * as long as xr0.
   */
  public void setTFieldArray(double xr0[], double xi0[]) {
    N = xr0.length;
    xr = xr0.clone();
    xi = xi0.clone();
  }
  public double[] getFFieldReArray() { return xr; }
  public double[] getFFieldImArray() { return xi; }

  public double[] getTFieldReArray() { return xr; }
  public double[] getTFieldImArray() { return xi; }
  public double[][] getTFieldReMatrix() { return matrixR; }
  public double[][] getTFieldImMatrix() { return matrixI; }
  public double[][] getFFieldReMatrix() { return matrixR; }
  public double[][] getFFieldImMatrix() { return matrixI; }

  /**
   * Inverse by conjugation: negates the imaginary parts, runs the forward transform, negates them
   * again and divides by N, so fft followed by ifft restores the input up to rounding.
   */
  public void ifft() {
    for(int i = 0; i < N; i++ ) {
      xi[i] = -xi[i];
    }

    fft();

    for(int i = 0; i < N; i++ ) {
      xi[i] = -xi[i];
      xr[i] = xr[i] / N;
      xi[i] = xi[i] / N;
    }
  }

  /**
   * Each stage L pairs elements B = 2^(L-1) apart in blocks of 2^L, and the index P = j*2^(M-L)
   * picks the factor e^(-2πiP/N) from the table. For the test input {2,2,2,1,1,2,2,2}, bin 0
   * becomes the sum, 14.
   */
  public void fft() {
    final double PI2 = 6.283185307179586; // 2*PI
    double rCf[], iCf[]; // Lth FFT change factor
    rCf = new double[N];
    iCf = new double[N];

    // get FFT length
    int M = (int)(Math.log10(N) / Math.log10(2));

    // Generate table of complex Fourier change factors,
    // called "twiddle factors".
    for(int i=0;i<N;++i) {
      // The cos and -sin pair gives e^(-2πi·i/N), the forward sign that ifft depends on.
      rCf[i] = Math.cos(i*PI2/N);
      iCf[i] = -Math.sin(i*PI2/N);
    }

    // change order
    changeOrder();

    // begin FFT
    int B,P;
    // There are M = log2 N stages: 3 when N is 8.
    for(int L=1;L<=M;++L) { // for each stage

      B=(int) Math.pow(2,L-1); // B is num of element in a block
      for(int j=0;j<=B-1;++j) { // loop in a block
        // exp=j*2^(M-L)
        P=j*(int) Math.pow(2,M-L); // find change factor
        for(int k=j;k<=N-1;k=k+(int) Math.pow(2,L)) { // snake through butterflies in block
          //Butterfly formula: [a+j*b]=[u1+j*v1]+[u2+j*v2]*[c+j*d]
          double rPartKB, iPartKB;
          // rPartKB + i·iPartKB is x[k+B] times the factor. x[k+B] is written first because it
          // needs the old x[k].
          rPartKB = xr[k+B] * rCf[P] - xi[k+B] * iCf[P];
          iPartKB = xi[k+B] * rCf[P] + xr[k+B] * iCf[P];

          xr[k+B] = xr[k] - rPartKB;
          xi[k+B] = xi[k] - iPartKB;

          xr[k] = xr[k] + rPartKB;
          xi[k] = xi[k] + iPartKB;
        }
      }
    }
  }

  /**
   * j tracks the bit-reversed index of i by propagating a carry from the top bit down. Each pair
   * is swapped once, when i < j: for N = 8 this swaps 1 with 4 and 3 with 6.
   */
  private void changeOrder() {
    int weight = N / 2;
    int k;
    int j = weight;
    for(int i=1;i<N-1;i++) {
      if(i<j) swap(i,j);
      k = weight;
      while(true) {
        if(j<k) {
          break;
        } else {
          j = j - k;
          k = (int)(k/2+0.5);
        }
      }
      j = j + k;
    }
  }

  void swap(int i, int j) {
    double tempt;
    tempt = xr[i]; xr[i] = xr[j]; xr[j] = tempt;
    tempt = xi[i]; xi[i] = xi[j]; xi[j] = tempt;
  }

  /**
   * Height and width come from the first row, so every row must be as long as re0[0], and im0 must
   * match re0 in shape.
   */
  public void setTFieldMatrix(double re0[][], double im0[][]) {
    height = re0.length;
    width = re0[0].length;
    matrixR = re0.clone();
    matrixI = im0.clone();
  }

  /**
   * The buffers are sized to the longer side. Each row, then each column, is loaded into the front
   * of them and transformed at its own length.
   */
  public void fft2() {
    N = Math.max(width,height);
    xr = new double[N];
    xi = new double[N];

    // change rows
    N = width;
    for (int i=0; i<height; i++) {
      for (int j=0; j<width; j++) {
        xr[j] = matrixR[i][j];
        xi[j] = matrixI[i][j];
      }
      fft();
      for (int j=0; j<width; j++) {
        matrixR[i][j] = xr[j];
        matrixI[i][j] = xi[j];
      }
    }

    // change columns
    N = height;
    for (int i=0; i<width; i++) {
      for (int j=0; j<height; j++) {
        xr[j] = matrixR[j][i];
        xi[j] = matrixI[j][i];
      }
      fft();
      for (int j=0; j<height; j++) {
        matrixR[j][i] = xr[j];
        matrixI[j][i] = xi[j];
      }
    }
  }

  /**
   * Mirror of fft2 built on ifft, so each row and column pass divides by its own length.
   */
  public void ifft2() {
    N = Math.max(width,height);
    xr = new double[N];
    xi = new double[N];

    // change rows
    N = width;
    for (int i=0; i<height; i++) {
      for (int j=0; j<width; j++) {
        xr[j] = matrixR[i][j];
        xi[j] = matrixI[i][j];
      }
      ifft();
      for (int j=0; j<width; j++) {
        matrixR[i][j] = xr[j];
        matrixI[i][j] = xi[j];
      }
    }

    // change columns
    N = height;
    for (int i=0; i<width; i++) {
      for (int j=0; j<height; j++) {
        xr[j] = matrixR[j][i];
        xi[j] = matrixI[j][i];
      }
      ifft();
      for (int j=0; j<height; j++) {
        matrixR[j][i] = xr[j];
        matrixI[j][i] = xi[j];
      }
    }
  }

  /**
   * Returns a new array holding sqrt(re²+im²) for each element of the current matrix.
   */
  public double[][] getAmplitude() {
    double r[][] = new double[height][width];

    for (int i=0; i<height; i++) {
      for (int j=0; j<width; j++) {
        r[i][j] = Math.sqrt(matrixR[i][j]*matrixR[i][j] + matrixI[i][j]*matrixI[i][j]);
      }
    }
    return r;
  }

  /**
   * Round-trip check: prints an 8-point transform and its inverse, then a 4x4 fft2 and the ifft2
   * that brings the input back.
   */
  public static void main(String args[]) {
    // test FFT
    double _r[] = {2,2,2,1,1,2,2,2};
    FFT ft = new FFT();

    // 1 dimension
    ft.setTFieldArray(_r, new double[]{0,0,0,0,0,0,0,0});
    ft.fft();
    _r = ft.getFFieldReArray();
    double _i[] = ft.getFFieldImArray();
    System.out.println("一维FFT变换后实数部:");
    for (double d : _r) System.out.print(d+",");
    System.out.println("\n一维FFT变换后虚部:");
    for (double d : _i) System.out.print(d+",");

    ft.ifft();
    _r = ft.getTFieldReArray();
    _i = ft.getTFieldImArray();
    System.out.println("\n一维FFT反变换后实部:");
    for (double d : _r) System.out.print(d+",");
    System.out.println("\n一维FFT反变换后虚部:");
    for (double d : _i) System.out.print(d+",");

    // 2 dimension
    double _rr[][] = {{1,2,3,4},{5,6,7,8},{9,10,11,12},{13,14,15,16}};
    double _ii[][] = {{0,0,0,0},{0,0,0,0},{0,0,0,0},{0,0,0,0}};

    ft.setTFieldMatrix(_rr, _ii);
    ft.fft2();
    _rr = ft.getFFieldReMatrix();
    _ii = ft.getFFieldImMatrix();
    System.out.println("\n二维FFT变换实部如下:");
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 4; j++) {
        System.out.print(_rr[i][j]+",");
      }
      System.out.println("");
    }
  
    System.out.println("\n二维FFT变换虚部如下:");
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 4; j++) {
        System.out.print(_ii[i][j]+",");
      }
      System.out.println("");
    }

    ft.ifft2();
    _rr = ft.getTFieldReMatrix();
    _ii = ft.getTFieldImMatrix();
    System.out.println("\n二维IFFT变换实数部:");
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 4; j++) {
        System.out.print(_rr[i][j]+",");
      }
      System.out.println("");
    }

    System.out.println("\n二维IFFT变换虚数部:");
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 4; j++) {
        System.out.print(_ii[i][j]+",");
      }
      System.out.println("");
    }
  }
}
