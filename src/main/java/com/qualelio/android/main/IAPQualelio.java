/*
 * Drives an in-app payment flow: a JSON asset lists payment channels, which are filtered and
 * ordered, then a purchase screen lets the user pick one and hands the purchase to a channel class
 * created by reflection. Construct IAPQualelio with an Activity (this also reads the SIM
 * operator), call QualelioPayInit to register channels, then call payForProduct, which starts
 * PurchaseActivity. All state is static and shared: the host activity, the channel manager, the
 * caller's callback, the operator code and the user id, and PurchaseActivity reads the manager
 * directly. Channel results come back through onPayResult or onActivityResult, close the purchase
 * screen and reach the callback through onResult on the host's UI thread.
 */
package com.qualelio.android.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualelio.android.intf.InterfaceIAP;
import com.qualelio.android.intf.JSONHelper;
import com.qualelio.android.intf.PayListener;
import com.qualelio.android.intf.UIHelper;
import com.qualelio.android.sdk.api.PayInfo;
import com.qualelio.android.sdk.api.QualelioCallback;
import com.qualelio.android.sdk.api.QualelioPurchaseInfo;
import com.qualelio.android.stat.QualelioDownLog;
import com.qualelio.android.stat.QualelioLog;
import com.qualelio.pwdlogin.service.QualelioLogin;
import com.qualelio.pwdlogin.view.VisitorPayNoticeDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class IAPQualelio {
	/**
	 * Host activity from the constructor; onResult posts to its UI thread and the visitor dialog
	 * is shown on it.
	 */
	private static Activity mContext;
	private static IAPManager mIAPManager;
	/**
	 * Set by startPayActivity on each purchase and read by onResult and payProductByChannel, so it
	 * must be set before any result arrives.
	 */
	private static QualelioCallback payCallback;
	/**
	 * Carrier code from checkOperator: 1, 2 or 3 for the listed SIM operator codes, 0 otherwise;
	 * checkName uses it to keep only matching SMS channels.
	 */
	private static Integer sOperator;
	private static String mUserid;
	/**
	 * Holds the registered channel tables keyed by name, plus a priority-ordered list of them that
	 * getItems builds lazily.
	 */
	private class IAPManager {
		/**
		 * Cached ordered list; while empty, getItems rebuilds it from mTable.
		 */
		private List<Hashtable<String, Object>> mItems = new ArrayList<Hashtable<String,Object>>();
		private Hashtable<String, Hashtable<String, Object>> mTable = new Hashtable<String, Hashtable<String, Object>>();
		/**
		 * Orders channels by ascending priority, so the smallest value polls first: priorities 2
		 * and 5 give 2 - 5 = -3, putting the priority-2 channel ahead. Integer values are used as
		 * is and other values are parsed, with unparsable text counting as 0; if either side lacks
		 * a priority the pair compares equal.
		 */
		private Queue<Hashtable<String, Object>> mQueue = new PriorityQueue<Hashtable<String, Object>>(6, new Comparator<Hashtable<String, Object>>() {
			@Override
			public int compare(Hashtable<String, Object> object1, Hashtable<String, Object> object2) {
				int diff = 0;
				Object priority1 = object1.get("priority");
				Object priority2 = object2.get("priority");
				if (priority1 != null && priority2 != null) {
					int rank1 = 0, rank2 = 0;
					if (priority1 instanceof Integer) {
						rank1 = ((Integer)priority1).intValue();
					} else {
						rank1 = parsePriority(priority1.toString());
					}
					if (priority2 instanceof Integer) {
						rank2 = ((Integer)priority2).intValue();
					} else {
						rank2 = parsePriority(priority2.toString());
					}
					diff = rank1 - rank2;
				}
				return diff;
			}
		});
		/**
		 * Keeps each channel whose name passes checkName and whose class loads, and which has a
		 * non-empty icon and title and is not disabled with the exact string true. A later entry
		 * with the same name replaces the earlier one in mTable. Clearing mItems makes getItems
		 * rebuild the order on its next call; fields are cast to String, so a non-string field
		 * throws.
		 */
		private void registerItem(List<Map<String, Object>> items) {
			mItems.clear();
			String name, icon, class_, title, disable;
			for (Map<String, Object> map : items) {
				name = (String)map.get("name");
				icon = (String)map.get("icon");
				class_ = (String)map.get("class");
				title = (String)map.get("title");
				disable = (String)map.get("disable");
				System.out.println("registerItem: " + name + ", " + icon + ", , " + class_ + ", " + title + ", " + disable);
				if (name == null || !checkName(name)) continue;
				if (icon == null || icon.length() == 0) continue;
				if (class_ == null || !checkClass(class_)) continue;
				if (title == null || title.length() == 0) continue;
				if (disable != null && "true".equals(disable)) continue;
				mTable.put(name, (Hashtable<String, Object>)map);
			}
		}
		/**
		 * Drains all registered channels through the priority queue once and reuses that list
		 * until registerItem clears it. The entries are the same Hashtable objects held in mTable,
		 * so changes to them are seen through both.
		 */
		private List<Hashtable<String, Object>> getItems() {
			if (mItems.isEmpty()) {
				mQueue.addAll(mTable.values());
				Hashtable<String, Object> value;
				while (( value = mQueue.poll()) != null) {
					mItems.add(value);	
				}
			}
			return mItems;
		}
		/**
		 * Finds a channel's title by matching its name in the ordered list; returns null for a
		 * null or empty channel or when no entry matches.
		 */
		private String getPayName(String channel) {
			String payName = null;
			if (channel != null && channel.length() > 0) {
				List<Hashtable<String, Object>> list = getItems();
				for (Hashtable<String, Object> item : list) {
					String name = (String)item.get("name");
					if (channel.equals(name)) {
						payName = (String)item.get("title");
						break;
					}
				}
			}
			return payName;
		}
		private boolean payForProduct(Context context, QualelioPurchaseInfo cpInfo) {
			String channel = cpInfo.getPayChannel();
			return payProductByChannel(context, cpInfo,  channel);
		}
		/**
		 * An empty channel picks the first entry of mItems, which getItems fills; otherwise the
		 * channel is looked up by name in mTable.
		 */
		private boolean payProductByChannel(Context context, QualelioPurchaseInfo cpInfo, String channel) {
			Hashtable<String, Object> item;
			if(channel == null || channel.length() == 0)
			{
				item = mItems.get(0);	
			}
			else
			{
				item  = mTable.get(channel);
			}
			
			boolean result = false;
			InterfaceIAP iap = null;
			Object instance = null;
			if (item != null) instance = item.get("instance");
			// First use creates the channel class by reflection through its public constructor
			// taking a Context, caches it under instance in the channel's table and passes its
			// config table to payInit once. Later calls reuse the cached object until
			// clearInstanceInItem removes it. Reflection failures are printed and leave iap null,
			// so the method returns false.
			if (instance == null) {
				try {
					String impl = (String)item.get("class");
					Class<?>[] params = {Context.class};
					Class<?> c = Class.forName(impl);
					Constructor<?> constructor = c.getConstructor(params);
					Object payObject = constructor.newInstance(context);
					if (payObject != null) {
						if (payObject instanceof InterfaceIAP) {
							iap = (InterfaceIAP)payObject;
							item.put("instance", iap);
							Hashtable<String, String> config = (Hashtable<String, String>)item.get("config");
							if (config != null) iap.payInit(config);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				if (instance != null) {
					if (instance instanceof InterfaceIAP) {
						iap = (InterfaceIAP)instance;
					}
				}
			}
			// True only means the request was handed to the channel; its outcome arrives later
			// through the static payCallback.
			if (iap != null) {
				iap.payForProduct(cpInfo, payCallback);
				result = true;
			}
			return result;
		}
		/**
		 * Falls back to 0 for text that is not a whole number, so a value like high ranks the same
		 * as an explicit 0.
		 */
		private Integer parsePriority(String value) {
			Integer result = 0;
			try {
				result = Integer.parseInt(value);
			} catch (NumberFormatException e) {
			}
			return result;
		}
		/**
		 * Class.forName also loads and initializes the class; a missing class is printed and the
		 * channel is rejected.
		 */
		private boolean checkClass(String name) {
			try {
				Class<?> c = Class.forName(name);
				if (c != null) {
					return true;
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			return false;
		}
		/**
		 * Names that are not 9 characters ending in sms always pass. For SMS names the letter must
		 * match the SIM operator, case ignored: operator 1 needs M, 2 needs U, 3 needs T, so with
		 * operator 0 every such name is rejected.
		 */
		private boolean checkName(String name) {
			boolean result = true;
			// 9-character SMS channel names carry the operator letter at index 4
			if (name.length() == 9 && name.endsWith("sms")) {
				Integer operator = getOperator();
				String track = name.substring(4, 5);
				result = false;
				if ((operator.intValue() == 1 && track.equalsIgnoreCase("M")) ||
					(operator.intValue() == 2 && track.equalsIgnoreCase("U")) ||
					(operator.intValue() == 3 && track.equalsIgnoreCase("T"))) {
					result = true;
				}
			}
			return result;
		}
	}
	/**
	 * The context must be an Activity, since the cast throws otherwise. Each construction replaces
	 * the static host, manager and operator, so channels registered through an earlier instance
	 * are no longer seen.
	 */
	public IAPQualelio(Context context) {
		mContext = (Activity)context;
		mIAPManager = new IAPManager();
		checkOperator();
		QualelioLog.getQualelioLog().logv("IAPQualelio  checkOperator --" + sOperator);
	}
	
	/**
	 * Reads the asset qualelio_iap_channels, whose top-level JSON object holds an iap_channels
	 * array, and registers that array. Returns false when the array is missing or empty; read and
	 * parse errors are printed rather than thrown. Must run before payForProduct, since
	 * PurchaseActivity shows only what registerItem stored.
	 */
	public boolean QualelioPayInit(){
		boolean result = true;
		String qualelioIAPChannels = "qualelio_iap_channels";
		qualelioIAPChannels = readAsset(mContext, qualelioIAPChannels);
		try {
			JSONTokener jsonTokener = new JSONTokener(qualelioIAPChannels);
			JSONObject jsonObject = (JSONObject)jsonTokener.nextValue();
			// parse json array to list
			Map<String, Object> map = JSONHelper.toMap(jsonObject);
			List<Map<String, Object>> list = (List<Map<String, Object>>)map.get("iap_channels");
			if (list ==  null || list.size() == 0) {
				result = false;
			}
			for (Map<String, Object> itemsTest : list) {
				for (Map.Entry<String, Object> entry : itemsTest.entrySet()) {
					@SuppressWarnings("unused")
					String key = entry.getKey();
					@SuppressWarnings("unused")
					Object value = entry.getValue();
				}
			}
			// call IAP manager to register items to internal data
			mIAPManager.registerItem(list);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;

	}
	
	// pay interface
	public void payForProduct(PayInfo payInfo, final QualelioCallback callback){
		// Wraps the caller's PayInfo in the serializable purchase object handed to
		// PurchaseActivity.
		final QualelioPurchaseInfo cpInfo = new QualelioPurchaseInfo();
		
		cpInfo.setPayInfo(payInfo);
	
			// Runs on the host UI thread; the progress dialog is dismissed right after it is
			// shown, then the purchase screen is started.
			mContext.runOnUiThread(new Runnable() {
		
		    public void run() {		    	
		    	Dialog mLoading = UIHelper.showProgress(mContext, "", "加载中...", false, false);
		    	
		    	mLoading.dismiss();
		    	startPayActivity(cpInfo, callback);		    	
		    }
		});
	}
    
	/**
	 * Builds a query carrying the app id, user id, product amount and the operator code from
	 * checkOperator.
	 */
	private String getPushUrl(PayInfo payInfo) {
		StringBuilder targetUrl = new StringBuilder();
		targetUrl.append("http://mpay-sdk.example/router.php?service=recommend&action=query&app_id=" + payInfo.getAppId());
		targetUrl.append("&user_id=" + payInfo.getUserId());
		targetUrl.append("&fee=" + payInfo.getProductAmount());
		targetUrl.append("&sp=" + sOperator);	
		QualelioLog.getQualelioLog().logd( "IAPQualelio getPushUrl request:" + targetUrl.toString() );
		return targetUrl.toString();
	}
	
	/**
	 * Applies a recommendation only when return is 0 and both recommend_id and recommend are
	 * non-empty, storing them as the push pay channel and id. Missing keys read as 0 or empty
	 * through optInt and optString, and malformed JSON is printed and ignored.
	 */
	private void parsPushResult(QualelioPurchaseInfo payCPInfo, String result) {

		if (result != null && result.length() > 0) {
			try {
				JSONObject jobj = new JSONObject(result);
				int rt = jobj.optInt("return");
				
				String recommend_id= jobj.optString("recommend_id");
				String recommend = jobj.optString("recommend");
				
				if( rt == 0 && recommend_id != null &&  recommend_id.length() > 0 
						    && recommend != null && recommend.length() > 0){
					payCPInfo.setPushPayChannel(recommend);
					payCPInfo.setPushPayId(recommend_id );
					
				}
			
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	
	}
	
	/**
	 * Saves the callback and user id in static fields for onResult and the logs, then starts
	 * PurchaseActivity with the purchase under the extra key product.
	 */
	private void startPayActivity(QualelioPurchaseInfo cpInfo, QualelioCallback callback) {
		final QualelioPurchaseInfo info = cpInfo;
		payCallback = callback;
		mUserid = cpInfo.getPayInfo().getUserId();
		QualelioDownLog.getDownLog().logcat("支付总计", "开始支付", mUserid);

		Intent mIntent = new Intent(mContext, PurchaseActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("product", info);
		mIntent.putExtras(bundle);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(mIntent);
	}
	
	/**
	 * Maps the SIM operator code to 1, 2 or 3 by the listed cases and any other positive code to
	 * 0. A SIM that is not ready, an empty or non-numeric code, a code of 0 or less, or any
	 * exception falls through to 0; only a positive code returns early with its mapped value.
	 */
	private void checkOperator() {
		TelephonyManager manager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			if (manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
				Integer code = 0;
				String operator = manager.getSimOperator();
				if (operator != null && operator.length() > 0) {
					code = Integer.parseInt(operator);
					if (code > 0) {
						switch (code) {
							case 46000:
							case 46002:
							case 46007:
								sOperator = 1;
								break;
							case 46001:
							case 46006:
								sOperator = 2;
								break;
							case 46003:
							case 46005:
								sOperator = 3;
								break;
							default:
								sOperator = 0;
								break;
						}
						return;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
		sOperator = 0;
	}

	/**
	 * Reads the whole asset in 1024-byte chunks and decodes it with the platform default charset.
	 * Returns null for an empty name, an empty file or a read error, which QualelioPayInit then
	 * fails to parse.
	 */
	private String readAsset(Context context, String fileName) {
		String content = null;
		if (fileName != null && fileName.length() != 0) {
			try {
				AssetManager am = context.getAssets();
				InputStream is = am.open(fileName);
				ByteArrayOutputStream bais = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count = 0;
				while ((count = is.read(buffer)) > 0) {
					bais.write(buffer, 0, count);
				}
				byte[] data = bais.toByteArray();
				is.close();
				bais.close();
				if (data != null && data.length > 0) {
					content = new String(data);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return content;
	}
	
	private Integer getOperator() {
		return sOperator;
	}

	/**
	 * Purchase screen: shows the channels that accept the product's price, starts payment for the
	 * one tapped or for a recommended channel, receives channel results as a PayListener and
	 * reports them through the outer onResult.
	 */
	public static class PurchaseActivity extends Activity implements PayListener {
		private QualelioPurchaseInfo cpInfo = null;
		private GridView mGridView;
		private ExpandableListView mHelpView;
		private Context mContext;
		private LinearLayout mMainLayout;
		private LinearLayout mListLayout;
		private RelativeLayout mHelpLayout;
		private Button mHelpButton;
		private ImageView mCloseButton;
		private List<Hashtable<String, Object>> mGridItems;
		/**
		 * Cleared after the first tap, so later taps on this screen start no second payment.
		 */
		private boolean isoncl = true;
		@Override
		public void onCreate(Bundle savedInstanceState) {
			QualelioLog.getQualelioLog().logd("test5");
			super.onCreate(savedInstanceState);
			mContext = this;
			instance = this;
			Intent mIntent = getIntent();
			Bundle bundle = mIntent.getExtras();
			cpInfo  = (QualelioPurchaseInfo )bundle.getSerializable("product");
			setContentView(get(mContext, "layout", "qualelio_iap_main_layout"));
			mMainLayout = (LinearLayout)findViewById(get(this, "id", "qualelio_iap_main_view_layout"));
			mListLayout = (LinearLayout)findViewById(get(this, "id", "qualelio_iap_main_list_layout"));
			mGridView = (GridView)findViewById(get(this, "id", "qualelio_iap_main_grid_list_view"));
			mHelpButton = (Button)findViewById(get(this, "id", "qualelio_iap_main_hint_help_button"));
			mHelpButton.setOnClickListener(onHelpListener);
			mCloseButton = (ImageView)findViewById(get(this, "id", "qualelio_iap_main_title_close_button"));
			mCloseButton.setOnClickListener(onCloseListener);
			TextView titleViewBold = (TextView)findViewById(get(this, "id", "qualelio_iap_main_title_view"));
			TextPaint paint = titleViewBold.getPaint();
			paint.setFakeBoldText(true);
			mMainLayout.setVisibility(View.VISIBLE);
	
			// Shows only channels whose tiers contain the exact product amount or that have no
			// tiers.
			List<Hashtable<String, Object>> list = mIAPManager.getItems();
			mGridItems = filterItemsWithPrice(list, cpInfo);
			mGridView.setVerticalScrollBarEnabled(false);
			mGridView.setAdapter(new GridItemAdapter(this, mGridItems));
			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View view, int pos,
						long id) {
					if (isoncl) {
						Hashtable<String, Object> t = mGridItems.get(pos);
						String value = (String) t.get("name");
						String channelname = (String)t.get("title");
						cpInfo.setPayChannelName(channelname);
						cpInfo.setPayChannel(value);
						
						QualelioDownLog.getDownLog().logcat("支付渠道", channelname + "开始", mUserid);
	
						boolean result = mIAPManager.payForProduct(PurchaseActivity.this,
								cpInfo);
						if (result == false) {
							onResult(1010008, "没有该支付方式");
						}
						isoncl = false;
					}
	
				}
			});
			// If the recommended channel accepts the price, payment starts at once without a tap;
			// a false result reports the missing-channel failure.
			String channel_name=null;
			String channel = checkPrice(cpInfo.getPayInfo().getProductAmount());
			if(channel != null && channel.length() > 0){
				channel_name = mIAPManager.getPayName(channel);
				cpInfo.setPayChannel(channel);
				cpInfo.setPayChannelName(channel_name);
				QualelioDownLog.getDownLog().logcat("支付渠道", channel_name + "开始", mUserid);
				boolean result = mIAPManager.payProductByChannel(this, cpInfo, channel);
				if(result == false){
					onResult(1010008, "没有该支付方式");
				}
			}
		}
		
		
		
		/**
		 * Keeps an item when it has no tiers or when one tier string equals the price exactly:
		 * with price 200, tiers 100 and 200 keep it, while tier 100 alone drops it, and 2.00 never
		 * matches 2. A null price or an empty list yields an empty list; a non-string tier throws,
		 * is printed, and the items kept so far are returned.
		 */
		private List<Hashtable<String, Object>> filterItemsWithPrice(List<Hashtable<String, Object>> list, QualelioPurchaseInfo cpInfo) {
			String price = cpInfo.getPayInfo().getProductAmount();
			List<Hashtable<String, Object>> items = new ArrayList<Hashtable<String, Object>>();
			boolean result = false;
			try {
				if (price != null && list != null && list.size() > 0) {
					for (Hashtable<String, Object> item : list) {
						ArrayList tiers = (ArrayList)item.get("tiers");
						if (tiers != null) {
							result = false;
							String tier;
							for (Object value : tiers) {
								tier = (String) value;
								if (tier.equals(price)) {
									result = true;
									break;
								}
							}
							if (result) items.add(item);
						} else {
							items.add(item);
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return items;
		}
		
		/**
		 * Returns the recommended channel's name only if that channel has no tiers or a tier
		 * equals the price. Only the first item named like the recommendation is checked, and null
		 * means no automatic payment.
		 */
		private String checkPrice(String price) {
			String channel = null;
			
			List<Hashtable<String, Object>> items = mIAPManager.getItems();
			for(Hashtable<String, Object> item : items){
				ArrayList tiers = (ArrayList)item.get("tiers");
				channel = (String)item.get("name");
				if(channel.equals(cpInfo.getPushPayChannel())){
					if(tiers != null){
						String tier;
						for (Object value : tiers){
							tier = (String) value;
							if (tier.equals(price)) {
								return channel;
							}
						}
						return null;
					}
					else{
						return channel;
					}
				}
			}
			channel = null;
			return channel;
		}
		
	
	
		@Override
		public void onBackPressed() {
			super.onBackPressed();
			onResult(1010003, "操作取消");
		}
	
		@Override
		protected void onDestroy() {
			super.onDestroy();
			clearInstanceInItem();
		}
		@Override
		public void onPayResult(int result, String userInfo) {
			System.out.println("result； "+result);
			String channel_name =cpInfo.getPayChannelName() ;
			// add down log
			if (result != 1010001 && result != 1010010) {
				if (result != 1010003)
					{
						QualelioDownLog.getDownLog().logcat("支付渠道", channel_name + "失败", mUserid);
						PurchaseFinish();
					}
			  
			}
			if (result == 1010001 || result == 1010010) {
				QualelioDownLog.getDownLog().logcat("支付渠道", channel_name + "成功", mUserid);
				PurchaseFinish();
			}
			if (result == 1010003) {
				QualelioDownLog.getDownLog().logcat("支付渠道", channel_name + "取消", mUserid);
				PurchaseFinish();
			}
			onResult(result, userInfo);
		}
		
		/**
		 * Handles two request codes: for 462378 an activity resultCode of 10 or 0 becomes status
		 * 1010010, and for 462379 an extras resultCode of 0 becomes 1010001; otherwise both report
		 * 1010002. Other request codes are only logged. data must carry extras, since they are
		 * read before any check.
		 */
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			Bundle bundle = data.getExtras();
			int RESULTCODE = bundle.getInt("resultCode");
			int REQUESTID = bundle.getInt("requestId");
			QualelioLog.getQualelioLog().logd("IAPQualelio onActivityResult REQUESTID:" + REQUESTID + " RESULTCODE:" +RESULTCODE + " requestCode:" + requestCode);
			if (requestCode == 462378) {
				QualelioLog.getQualelioLog().logd("IAPQualelio Mo9result:" + resultCode + "data:" + data);
				if (resultCode == 10 || resultCode == 0) {
					QualelioDownLog.getDownLog().logcat("支付渠道", "先玩后付mo9成功", mUserid);
					finish();
					onResult(1010010, "订单提交成功");
				} else {
					QualelioDownLog.getDownLog().logcat("支付渠道", "先玩后付mo9失败", mUserid);
					onResult(1010002, "操作失败");
				}
			} else if (requestCode == 462379) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					int RESULT_INFO = extras.getInt("resultCode");
					if (RESULT_INFO == 0) {
						QualelioDownLog.getDownLog().logcat("支付渠道", "电信短信支付成功", mUserid);
						finish();
						onResult(1010001, "操作成功");
						return;
					}
				}
				onResult(1010002, "操作失败");
				QualelioDownLog.getDownLog().logcat("支付渠道", "电信短信支付失败", mUserid);
			}
		}
		
		/**
		 * Removes cached channel objects from the shown items; these are the same tables held by
		 * the manager, so the cache is cleared there too.
		 */
		private void clearInstanceInItem() {
			if (mGridItems != null) {
				for (Hashtable<String, Object> table : mGridItems) {
					if (table.containsKey("instance")) table.remove("instance");
				}
			}
		}
		/**
		 * Closes the help panel if it is showing and restores the channel list; otherwise closes
		 * the screen and reports cancellation.
		 */
		private View.OnClickListener onCloseListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mHelpLayout == null) {
					finish();
					onResult(1010003, "操作取消");
				} else {
					if (mHelpLayout != null) {
						mMainLayout.removeView(mHelpLayout);
						mListLayout.setVisibility(View.VISIBLE);
						mHelpLayout = null;
						mHelpView = null;
					}
				}
			}
		};
		/**
		 * Builds the help panel only when none is shown: hides the channel list, inflates the help
		 * layout and lists each shown channel's FAQ entries.
		 */
		private View.OnClickListener onHelpListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mHelpLayout == null) {
					mListLayout.setVisibility(View.GONE);
					LayoutInflater infalter = getLayoutInflater();
					int resId = get(PurchaseActivity.this, "layout", "qualelio_iap_help_list_layout");
					mHelpLayout = (RelativeLayout)infalter.inflate(resId, null);
					resId = get(PurchaseActivity.this, "id", "qualelio_iap_help_expandable_list_view");
					mHelpView = (ExpandableListView)mHelpLayout.findViewById(resId);
					ExpandableListAdapter adapter = new HelpItemAdapter(PurchaseActivity.this, mGridItems);
					mHelpView.setAdapter(adapter);
					mMainLayout.addView(mHelpLayout);
				}
			}
		};
		/**
		 * Resolves a resource id by name and type in the app's package; 0 means not found.
		 */
		private int get(Context context, String type, String resname) {
			return context.getResources().getIdentifier(resname, type, context.getPackageName());
		}
		/**
		 * Grid cells show each channel's title and the drawable named by its icon value.
		 */
		public class GridItemAdapter extends BaseAdapter {
			private Context mContext;
			private List<Hashtable<String, Object>> mList;
			GridItemAdapter(Context context, List<Hashtable<String, Object>> list) {
				mContext = context;
				mList = list;
			}
			@Override
			public int getCount() {
				return mList.size();
			}
			@Override
			public Object getItem(int pos) {
				return mList.get(pos);
			}
			@Override
			public long getItemId(int pos) {
				return pos;
			}
			@Override
			public View getView(int pos, View view, ViewGroup group) {
				LinearLayout container = null;
				if (view == null) {
					LayoutInflater infalter = (LayoutInflater)mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
					int resId = get(mContext, "layout", "qualelio_iap_main_grid_item");
					container = (LinearLayout)infalter.inflate(resId, null);
				} else {
					container = (LinearLayout)view;
				}
				
				int resId = get(mContext, "id", "qualelio_iap_main_item_text_view");
				TextView textView = (TextView)container.findViewById(resId);
				Hashtable<String, Object> table = mList.get(pos);
				String icon = (String)table.get("icon");
				String title = (String)table.get("title");
				textView.setText(title);
				resId = get(mContext, "drawable", icon);
				
				int pgid = get(mContext, "id", "qualelio_iap_main_item_image_view");
				ImageView imageView = (ImageView)container.findViewById(pgid);
				imageView.setBackgroundResource(resId);
				
				String payName = (String)table.get("name");
				String pushPayChannel = cpInfo.getPushPayChannel();
				if(pushPayChannel != null && payName.equals(pushPayChannel)){	
					 ImageView push = new ImageView(mContext);
					 int push_bg = get(mContext, "drawable", "qualelio_iap_item_push_bg");
					 push.setBackgroundResource(push_bg);
					 RelativeLayout layout_view =(RelativeLayout)container.findViewById(get(mContext, "id", "qualelio_iap_main_item_layout_view"));
					 try{
						 RelativeLayout.LayoutParams itemlp =new RelativeLayout.LayoutParams(
								 RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						 itemlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						 itemlp.addRule(RelativeLayout.ALIGN_RIGHT,pgid);
						 layout_view.addView(push,itemlp);
					 }
					 catch(Exception ex){
						 
					 }
					 
				}
				
				return container;
			}
		}
		/**
		 * Groups are the shown channels, labelled by title; children are the entries of each
		 * channel's faq list.
		 */
		public class HelpItemAdapter extends BaseExpandableListAdapter {
			private Context mContext;
			private List<Hashtable<String, Object>> mList;
			HelpItemAdapter(Context context, List<Hashtable<String, Object>> list) {
				mContext = context;
				mList = list;
			}
			@Override
			public int getGroupCount() {
				return mList.size();
			}
			@Override
			public int getChildrenCount(int groupPosition) {
				@SuppressWarnings("unchecked")
				ArrayList<Object> help = (ArrayList<Object>)mList.get(groupPosition).get("faq");
				if (help != null && help instanceof ArrayList) {
					return help.size();
				}
				return 0;
			}
			@Override
			public Object getGroup(int groupPosition) {
				return mList.get(groupPosition);
			}
			@Override
			public Object getChild(int groupPosition, int childPosition) {
				@SuppressWarnings("unchecked")
				ArrayList<Object> help = (ArrayList<Object>)mList.get(groupPosition).get("faq");
				if (help != null && (help instanceof ArrayList) && help.size() != 0) {
					return help.get(childPosition);
				}
				return null;
			}
			@Override
			public long getGroupId(int groupPosition) {
				return groupPosition;
			}
			@Override
			public long getChildId(int groupPosition, int childPosition) {
				return childPosition;
			}
			@Override
			public boolean hasStableIds() {
				return false;
			}
			@Override
			public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup group) {
				LinearLayout container = null;
				if (view == null) {
					LayoutInflater infalter = (LayoutInflater)mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
					int resId = get(mContext, "layout", "qualelio_iap_help_list_item1");
					container = (LinearLayout)infalter.inflate(resId, null);
				} else {
					container = (LinearLayout)view;
				}
				int resId = get(mContext, "id", "qualelio_iap_help_item1_text_view");
				TextView textView = (TextView)container.findViewById(resId);
				Object title = ((Hashtable<String, Object>)getGroup(groupPosition)).get("title");
				textView.setText(title.toString());
				return container;
			}
			@Override
			public View getChildView(int groupPosition, int childPosition,
					boolean isLastChild, View view, ViewGroup group) {
				LinearLayout container = null;
				if (view == null) {
					LayoutInflater infalter = (LayoutInflater)mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
					int resId = get(mContext, "layout", "qualelio_iap_help_list_item2");
					container = (LinearLayout)infalter.inflate(resId, null);
				} else {
					container = (LinearLayout)view;
				}
				int resId = get(mContext, "id", "qualelio_iap_help_item2_text_view1");
				TextView textView1 = (TextView)container.findViewById(resId);
				resId = get(mContext, "id", "qualelio_iap_help_item2_text_view2");
				TextView textView2 = (TextView)container.findViewById(resId);
				Hashtable<String, String> faq = (Hashtable<String, String>)getChild(groupPosition, childPosition);
				String q = faq.get("q");
				String a = faq.get("a");
				textView1.setText(q);
				textView2.setText(a);
				return container;
			}
			@Override
			public boolean isChildSelectable(int groupPosition, int childPosition) {
				return false;
			}
		}
	 /**
	  * Most recently created purchase screen, set in onCreate and closed by PurchaseFinish.
	  */
	 private static PurchaseActivity instance;
	}
	/**
	 * Delivers the final status to the caller on the host UI thread. 1010001 and 1010010 go to
	 * onSuccess, with the visitor dialog only for 1010001; every other status goes to onFailure
	 * and is logged as a failure unless it is the cancel status 1010003. payCallback must already
	 * be set by startPayActivity.
	 */
	private static void onResult(int status, String message) {
		final int ret = status;
		final String msg = message;
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (ret == 1010001){
					QualelioDownLog.getDownLog().logcat("支付总计", "支付成功", mUserid);
					visitorPaySuccessNotice();
					payCallback.onSuccess(ret, msg);
				}
				else if (ret == 1010010){
					QualelioDownLog.getDownLog().logcat("支付总计", "支付成功", mUserid);
					payCallback.onSuccess(ret, msg);
				}
				else {
					if(ret == 1010003)
					{}
					else
					{
						QualelioDownLog.getDownLog().logcat("支付总计", "支付失败", mUserid);
					}
					payCallback.onFailure(ret, msg);
				}
			}
		});
	}
	
	/**
	 * Shows the notice dialog on the host activity only when the login's remember mode is the
	 * string visitor.
	 */
	private static void visitorPaySuccessNotice() {
		if (QualelioLogin.getInstance().getmIsRemember() != null){
			if (QualelioLogin.getInstance().getmIsRemember().equals("visitor")){
				VisitorPayNoticeDialog mPaySuccessDailog = new VisitorPayNoticeDialog(mContext);
				mPaySuccessDailog.show();
			}
		}
	}
	
	/**
	 * Finishes the latest purchase screen if one was created; onPayResult calls it for every
	 * status.
	 */
	public static void PurchaseFinish(){
		if(PurchaseActivity.instance!=null){
			PurchaseActivity.instance.finish();
		}
	}

}
