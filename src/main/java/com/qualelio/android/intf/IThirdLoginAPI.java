/*
 * Empty marker interface with no methods to implement.
 */
package com.qualelio.android.intf;

public interface IThirdLoginAPI {

}
