/*
 * Shows one book's details from a raw JSON object and drives a single price button through the
 * states free, priced, download, downloading, resolving and read. The view loads the cover
 * asynchronously. A pool thread asks the server whether this device already bought the book, then
 * fetches related books, and posts each result to the handler on the UI thread. A click opens the
 * book, starts a download, or confirms a purchase: the signed order is fetched off-thread, handed
 * to MobileSecurePayer, and its result comes back to the handler as message 1. The flags
 * isReadable, isDownloading and isResolving plus priceInfo are the shared state; the host is
 * expected to call onDownloadFinish and then onResolveFinish.
 */
package com.velbevia.gudianshucheng.store.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velbevia.gudianshucheng.store.R;
import com.velbevia.gudianshucheng.store.activity.BookActivity;
import com.velbevia.gudianshucheng.store.alipay.BaseHelper;
import com.velbevia.gudianshucheng.store.alipay.MobileSecurePayHelper;
import com.velbevia.gudianshucheng.store.alipay.MobileSecurePayer;
import com.velbevia.gudianshucheng.store.db.Dao;
import com.velbevia.gudianshucheng.store.domain.BookItemInfo;
import com.velbevia.gudianshucheng.store.domain.DetailedBookInfo;
import com.velbevia.gudianshucheng.store.domain.DownloadInfo;
import com.velbevia.gudianshucheng.store.domain.SimpleBookInfo;
import com.velbevia.gudianshucheng.store.domain.ToDownloadBookInfo;
import com.velbevia.gudianshucheng.store.engine.Global;
import com.velbevia.gudianshucheng.store.listener.OnBookItemClickListener;
import com.velbevia.gudianshucheng.store.service.UpdateService;
import com.velbevia.gudianshucheng.store.util.AsyncImageLoader;
import com.velbevia.gudianshucheng.store.util.AsyncImageLoader.ImageCallback;
import com.velbevia.gudianshucheng.store.util.ConstantGDSC;
import com.velbevia.gudianshucheng.store.util.Downloader;
import com.velbevia.gudianshucheng.store.util.FileUtil;
import com.velbevia.gudianshucheng.store.util.GlobalValue;
import com.velbevia.gudianshucheng.store.util.GlobalValue.PriceInfo;
import com.velbevia.gudianshucheng.store.util.JsonUtil;
import com.velbevia.gudianshucheng.store.util.Log;
import com.velbevia.gudianshucheng.store.util.NetUtil;
import com.velbevia.gudianshucheng.store.util.PriceUtil;
import com.velbevia.gudianshucheng.store.util.SymbolUtil;
import com.velbevia.gudianshucheng.store.util.ThreadPoolUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geometerplus.android.fbreader.library.MyBooksDatabase;
import org.geometerplus.android.util.FBFileUtil;
import org.geometerplus.android.util.UIUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class BookDetailFragment extends Fragment implements OnClickListener
{
	
	private static final String TAG = "BookDetailFragment";
	/**
	 * Handler message codes; case 3 in the handler is this sign reply, and case 1 is the payment
	 * result code that pay() hands to MobileSecurePayer.
	 */
	private static final int MSG_WHAT_SIGN = 3;
	private static final int MSG_WHAT_SET_RELATED_BOOKS = 4;
	private static final int MSG_WHAT_BOUGHT = 5;
	private static final int MSG_WHAT_SHOW_UPDATE_DIALOG = 6;
	/**
	 * A sign reply equal to this text makes the handler refuse the purchase with a price-error
	 * toast instead of parsing it.
	 */
	private static final String PRICE_INFO_ERROR = "price info error";
	
	private OnBookItemClickListener onBookItemClickListener;
	private View btn_back;
	private TextView tv_price;
	private TextView tv_description;
	private DetailedBookInfo detailedBookInfo;
	private Drawable cover;
	/**
	 * onClick checks these three flags in declaration order, so a readable book never reaches the
	 * downloading or resolving branches.
	 */
	private boolean isReadable = false;
	private boolean isDownloading = false;
	private boolean isResolving = false;
	private ProgressDialog mProgress = null;
	private Downloader downloader;
	/**
	 * Holds either the previous order number returned by the purchase check (written from the pool
	 * thread) or the number just made by getOutTradeNo; it is passed to downloadBook for
	 * DOWNLOADABLE and stored in the pending download after a paid order.
	 */
	private String outTradeNo = null;
	private DownloadableReceiver downloadableReceiver  = null;
	private String title;
	/**
	 * Stays null when onStart finds the book already in the library; onClick only switches on it
	 * after isReadable is false.
	 */
	private GlobalValue.PriceInfo priceInfo;
	/**
	 * True when the JSON field book_downtype5 equals "zip"; it is passed to the downloader and
	 * decides the label shown in onResolveFinish.
	 */
	private boolean isZip = false;
	/**
	 * Three cover slots for related books; the same index pairs an image view with its loading
	 * spinner.
	 */
	private ImageView[] imageViews;
	private ProgressBar[] progressBars;
	private FrameLayout fl_book_detail_cover;
	private JSONObject book;

	/**
	 * A no-argument Handler binds to the looper of the thread creating the fragment, so worker
	 * threads post here and all view changes happen on that thread.
	 */
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) 
            {
            	case MSG_WHAT_SHOW_UPDATE_DIALOG:
            		if(msg.obj != null)
            		{
            			final String appUrl = (String) msg.obj;
            			showUpdateDialog(appUrl);
            		}
            		break;
            		
    			// A completed earlier purchase turns the button into a download button, but only
    			// when the book is not already readable.
    			case MSG_WHAT_BOUGHT:
    				if (!isReadable) 
    				{
						tv_price.setText("　" +getResources().getString(R.string.gdsc_download) + "　");
						priceInfo = PriceInfo.DOWNLOADABLE;
					}
    				break;

                // Payment result posted by MobileSecurePayer. For a reply like
                // resultStatus={9000};memo={...}, the start index is moved past the 14 characters
                // of "resultStatus={", and the end is the index of "};memo=", which gives "9000".
                // If resultStatus is absent, no dialog is shown at all; any exception shows the
                // raw reply instead.
                case 1:
                    String strRet = (String) msg.obj;
					Log.e(TAG,strRet);
                    closeProgress();
                    BaseHelper.log(TAG, strRet);
                    try {
                        //解析服务端返回的参数
                        String tradeStatus = "resultStatus={";
                        int imemoStart = strRet.indexOf("resultStatus=");
                        if (imemoStart!=-1) {
                            imemoStart += tradeStatus.length();
                            int imemoEnd = strRet.indexOf("};memo=");
							tradeStatus = strRet.substring(imemoStart, imemoEnd);
                            //判断支付结果
                            if (tradeStatus.equals("9000")) {
								BaseHelper.showDialog(BookDetailFragment.this.getActivity(), "提示", "　　支付成功。\r\n　　请您等候2～5分钟审核时间，审核通过后，会在屏幕顶部的状态栏中发布下载通知。\r\n　　这段时间您可以继续浏览书城。", R.drawable.infoicon);
								ToDownloadBookInfo toDownloadBookInfo = new ToDownloadBookInfo(detailedBookInfo.getBookID(), detailedBookInfo.getFileSize(), title, detailedBookInfo.getSimpleBookInfo().getAuthor(), detailedBookInfo.getSimpleBookInfo().getPicPath(), outTradeNo, isZip);
								Global.setToDownloadBookInfo(toDownloadBookInfo);
								
				    	        Intent intent = new Intent("android.intent.action.tryToDownloadBook");
				    	        // Request code 0 and flags 0 make a later purchase get the same
				    	        // PendingIntent, so setRepeating replaces the earlier alarm
				    	        // instead of adding a second one.
				    	        PendingIntent sender = PendingIntent.getBroadcast(getActivity().getApplicationContext(), 0, intent, 0);
				    	        AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
				    	        long interval = 10000;
				    	        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, sender);
                            } else {
                                BaseHelper.showDialog(BookDetailFragment.this.getActivity(), "提示", "支付失败。交易状态码:" + tradeStatus, R.drawable.infoicon);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        BaseHelper.showDialog(BookDetailFragment.this.getActivity(), "提示", strRet, R.drawable.infoicon);
                    }
                    break;
					
                // Sign reply, already URL-decoded in pay(). The text between the content tags and
                // the text between the sign tags are extracted, and the sign is URL-encoded again.
                // For example, content a=1 and sign x+y build a=1&sign="x%2By"&sign_type="RSA". If
                // either tag is missing, nothing happens.
                case 3:
                	String strsign = (String) msg.obj;
                	if (PRICE_INFO_ERROR.equals(strsign)) {
                		
                		UIUtil.showMessageText(BookDetailFragment.this.getActivity(), "价格信息错误，无法购买此书。");
                		break;
                	}
                    String content = null;
                    int start = strsign.indexOf("<content>");
                    if (-1 != start)
					{
						start += "<content>".length();
						int end = strsign.indexOf("</content>");
						content = strsign.substring(start, end);
					}
					
                    String sign = null;
                    start = strsign.indexOf("<sign>");
                    if (-1 != start)
					{
						start += "<sign>".length();
						int end = strsign.indexOf("</sign>");
						sign = URLEncoder.encode(strsign.substring(start, end));
					}
					
                    if (content != null && sign != null)
                    {
                        String signType = getSignType();
                        String info = content + "&sign=\"" + sign + "\"&" + signType;

						MobileSecurePayer msp = new MobileSecurePayer();
						// Its result arrives later as message 1 on this same handler, which closes
						// the progress dialog opened below.
						boolean bRet = msp.pay(info, handler, 1, BookDetailFragment.this.getActivity());
						if(bRet)
						{
                            closeProgress();
                            mProgress = BaseHelper.showProgress(BookDetailFragment.this.getActivity(), null, "正在支付", false, true);
						}
                    }
                    break;
                // A null list means no recommendations or a failed parse; the spinners are then
                // hidden and the covers left empty.
                case MSG_WHAT_SET_RELATED_BOOKS:
                	if(msg.obj == null)
                	{
                		giveUpRelatedBooks(progressBars);
                		return;
                	}
                	@SuppressWarnings("unchecked")
					List<BookItemInfo> list = (List<BookItemInfo>) msg.obj;
                	setRelatedBooks(list, imageViews, progressBars);
                    break;
                // Sent by the worker thread when either request throws.
                case ConstantGDSC.CONNECT_ERROR:
                	giveUpRelatedBooks(progressBars);
                	break;
            }
            super.handleMessage(msg);
        }

    };

    
    /**
     * Only stores the JSON; Log calls toString on it, so book must not be null.
     */
    @SuppressLint("ValidFragment")
	public BookDetailFragment(JSONObject book)
    {
    	this.book = book;
    	Log.d(TAG, "book=" + book.toString());
    }

    /**
     * The download type is read after the detail parse. A missing book_downtype5 key therefore
     * leaves isZip false but keeps detailedBookInfo set.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			detailedBookInfo = JsonUtil.getDetailedBookInfo(book);
            String downType = book.getString("book_downtype5");
            if("zip".equals(downType))
            {
			    isZip = true;
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gdsc_book_detail, container, false);
		btn_back = view.findViewById(R.id.gdsc_ibtn_back);
		TextView tv_title = (TextView) view.findViewById(R.id.gdsc_tv_book_detail_title);
		title = detailedBookInfo.getSimpleBookInfo().getTitle();
		tv_title.setText(title);
		TextView tv_author = (TextView) view.findViewById(R.id.gdsc_tv_book_detail_author);
		tv_author.setText(detailedBookInfo.getSimpleBookInfo().getAuthor());
		TextView tv_updated_date = (TextView) view.findViewById(R.id.gdsc_tv_book_detail_updated_date_value);
		// Keeps only the text before the first space, dropping a time-of-day suffix.
		tv_updated_date.setText(detailedBookInfo.getUpdatedDate().split(" ")[0]);
		TextView tv_file_size = (TextView) view.findViewById(R.id.gdsc_tv_book_detail_file_size_value);

		Integer fileSize = detailedBookInfo.getFileSize();
		tv_file_size.setText(FileUtil.formatSize(fileSize));
		tv_price = (TextView) view.findViewById(R.id.gdsc_tv_book_detail_price);
        tv_description = (TextView) view.findViewById(R.id.gdsc_tv_book_detail_description);
        tv_description.setMovementMethod(ScrollingMovementMethod.getInstance());

        // The two leading full-width spaces indent the description like a paragraph.
        tv_description.setText("　　" + detailedBookInfo.getSimpleBookInfo().getDescription());
        fl_book_detail_cover = (FrameLayout) view.findViewById(R.id.gdsc_fl_book_detail_cover);
        final ProgressBar pb_cover = (ProgressBar) view.findViewById(R.id.gdsc_pb_book_detail_cover);
        pb_cover.setVisibility(View.VISIBLE);
        final ImageView iv_cover = (ImageView) view.findViewById(R.id.gdsc_iv_book_detail_cover);
		
		String picPath = detailedBookInfo.getSimpleBookInfo().getPicPath();
		// loadDrawable either returns a cached drawable, shown at once by the block below, or
		// null, in which case the callback shows the image later. The callback hides the spinner
		// even when loading yields null.
		Drawable cachedImage = AsyncImageLoader.getInstance().loadDrawable(picPath, new ImageCallback() 
		{

			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) 
			{
				if(imageDrawable != null) {
					iv_cover.setImageDrawable(imageDrawable);
				}
				pb_cover.setVisibility(View.INVISIBLE);
				cover = imageDrawable;
			}

		});
		if (cachedImage != null) {
			iv_cover.setImageDrawable(cachedImage);
			pb_cover.setVisibility(View.INVISIBLE);
			cover = cachedImage;
		}

		ImageView iv_cover_1 = (ImageView) view.findViewById(R.id.gdsc_iv_book_detail_recommendation_book_cover_1);
		ImageView iv_cover_2 = (ImageView) view.findViewById(R.id.gdsc_iv_book_detail_recommendation_book_cover_2);
		ImageView iv_cover_3 = (ImageView) view.findViewById(R.id.gdsc_iv_book_detail_recommendation_book_cover_3);
		imageViews = new ImageView[] 
		{ 
			iv_cover_1, 
			iv_cover_2, 
			iv_cover_3 
		};
		ProgressBar pb_cover_1 = (ProgressBar) view.findViewById(R.id.gdsc_pb_book_detail_recommendation_book_cover_1);
		ProgressBar pb_cover_2 = (ProgressBar) view.findViewById(R.id.gdsc_pb_book_detail_recommendation_book_cover_2);
		ProgressBar pb_cover_3 = (ProgressBar) view.findViewById(R.id.gdsc_pb_book_detail_recommendation_book_cover_3);
		progressBars = new ProgressBar[] 
		{ 
			pb_cover_1, 
			pb_cover_2, 
			pb_cover_3 
		};

		// Parameters for the related-books request; checkIsBuyMap identifies this book and this
		// device for the purchase check.
		final Map<String, String> parameterMap = new HashMap<String, String>(3);
		parameterMap.put("appid", ConstantGDSC.VALUE_PARAM_APPID);
		parameterMap.put("version", Global.getVersionName());
		Integer bookID = detailedBookInfo.getBookID();
		parameterMap.put("book_id", String.valueOf(bookID));

		final Map<String, String> checkIsBuyMap = new HashMap<String, String>(2);
		checkIsBuyMap.put("id", String.valueOf(bookID));
		checkIsBuyMap.put("udid", Global.getUdid());

		// The purchase check runs before the related-books request in one try block. An exception
		// in either one skips the rest and posts CONNECT_ERROR, which only hides the related-book
		// spinners.
		ThreadPoolUtils.execute(new Runnable() 
		{

			@Override
			public void run() 
			{
				try 
				{
					JSONObject jObj = NetUtil.getJSONFromUrl(ConstantGDSC.CHECK_IS_BUY_URL_STR, checkIsBuyMap);
					Log.d(TAG,jObj.toString());
					outTradeNo = getFormerTradeNo(jObj);
					if(outTradeNo != null)
					{
						handler.obtainMessage(MSG_WHAT_BOUGHT).sendToTarget();
					}

					jObj = NetUtil.getJSONFromUrl(ConstantGDSC.RELATED_BOOKS_RECOMMENDATION_URL_STR, parameterMap);
					List<BookItemInfo> bookItemInfoList = parse(jObj);
					handler.obtainMessage(MSG_WHAT_SET_RELATED_BOOKS, bookItemInfoList).sendToTarget();
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					handler.obtainMessage(ConstantGDSC.CONNECT_ERROR).sendToTarget();
				}
			}
		});

		
		return view;
	}
	
	/**
	 * The host activity must implement OnBookItemClickListener. Otherwise the cast fails, and a
	 * ClassCastException naming the activity is thrown.
	 */
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
		try {
            onBookItemClickListener = (OnBookItemClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnBookItemClickListener");
        }
	}

    /**
     * Sets the button state by precedence: present in the library means read, an existing download
     * record means downloading, otherwise a label from the price pair. Price strings go through
     * Integer.parseInt, so non-numeric prices throw here. Listeners and the receiver set here are
     * undone in onStop, so each start/stop pair registers once.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dao dao = new Dao(getActivity());
        DownloadInfo info = dao.getInfo(detailedBookInfo.getBookID());

        final boolean exist = MyBooksDatabase.Instance(getActivity()).checkLibrary(title);
        
		if (exist) {
			tv_price.setText("　" + getResources().getString(R.string.gdsc_read) + "　");
			isReadable = true;
		}
		else if (info != null) {
				tv_price.setText("　" + getResources().getString(R.string.gdsc_downloading) + "　");
				isDownloading = true;
				priceInfo = PriceUtil.getPriceInfo(Integer.parseInt(detailedBookInfo.getSimpleBookInfo().getOriginalPrice()),
						Integer.parseInt(detailedBookInfo.getSimpleBookInfo().getActualPrice()));
		}
		else {
			String originalPrice = detailedBookInfo.getSimpleBookInfo().getOriginalPrice();
			String actualPrice = detailedBookInfo.getSimpleBookInfo().getActualPrice();
			priceInfo = PriceUtil.getPriceInfo(Integer.parseInt(originalPrice), Integer.parseInt(actualPrice));
			// DOWNLOADABLE falls to default and leaves the label from the layout.
			switch (priceInfo) {
				case FREE:
					tv_price.setText("　" +getResources().getString(R.string.gdsc_free) + "　");
					break;
		
				case NORMAL:
					PriceUtil.setPrice(tv_price, "　" + SymbolUtil.getCurrencySymbol(getActivity(), "CNY") + originalPrice + "　", false);
					break;
		
				case LIMITED_FREE:
					tv_price.setText("　" +getResources().getString(R.string.gdsc_limited_free) + "　");
					break;
		
				case CUT:
					PriceUtil.setPrice(tv_price, "　" + SymbolUtil.getCurrencySymbol(getActivity(), "CNY") + actualPrice + "　", false);
					break;
		
				default:
					break;
			}
		}
		tv_price.setOnClickListener(this);
		btn_back.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getActivity().onBackPressed();
			}
		});
		registerDownloadableReceiver();
    }
	
	/**
	 * Mirrors onStart so no clicks or broadcasts reach the fragment while it is stopped.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		tv_price.setOnClickListener(null);
		btn_back.setOnClickListener(null);
		unregisterDownloadableReceiver();
	}

	/**
	 * Expects status 0 and a data field holding an array whose first element is the array of book
	 * objects. It returns null for a non-zero status, for data equal to "[null]", or for any JSON
	 * error, including a missing description key.
	 */
	private List<BookItemInfo> parse(JSONObject jObj) 
	{
		List<BookItemInfo> list = null;
		try 
		{
			int status = jObj.getInt("status");
			String jsonDescription = jObj.getString("description");
			if (status == 0) 
			{
				String data = jObj.getString("data");
				//当没有相关推荐书籍时
				if("[null]".equals(data))
				{
					return null;
				}
				
				list = new ArrayList<BookItemInfo>(ConstantGDSC.RELATED_BOOKS_RECOMMENDATION_SIZE);
				JSONArray dataJSONArray = jObj.getJSONArray("data");
				JSONArray jsonArray = dataJSONArray.getJSONArray(0);
				JSONObject book;
				SimpleBookInfo simpleBookInfo;
				for (int i = 0; i < jsonArray.length(); i++) 
				{
					book = jsonArray.getJSONObject(i);
					simpleBookInfo = JsonUtil.getSimpleBookInfo(book);
					list.add(new BookItemInfo(simpleBookInfo, book));
				}
			} else {
				Log.e(this.getClass().getSimpleName(), jsonDescription);
				return null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return list;
	}

	// 按顺序
	private void setRelatedBooks(final List<BookItemInfo> list, final ImageView[] imageViews, final ProgressBar[] progressBars) 
	{

		// Entry i fills slot i of the three cover views, so the list must hold no more than three
		// items.
		for (int i = 0; i < list.size(); i++) 
		{
			final int index = i;
			String picPath = list.get(i).getSimpleBookInfo().getPicPath();
			Drawable cachedImage = AsyncImageLoader.getInstance().loadDrawable(picPath, new ImageCallback() 
			{

				@Override
				public void imageLoaded(Drawable imageDrawable, String imageUrl) 
				{
					// The tag carries the book JSON that onClick's default branch passes to the
					// listener. A click listener is attached only once a cover has loaded, so an
					// empty slot is not clickable.
					imageViews[index].setImageDrawable(imageDrawable);
					imageViews[index].setTag(list.get(index).getBook());
					imageViews[index].setOnClickListener(null);
					imageViews[index].setOnClickListener(BookDetailFragment.this);
					progressBars[index].setVisibility(View.INVISIBLE);
				}

			});
			if (cachedImage != null) 
			{
				imageViews[index].setImageDrawable(cachedImage);
				imageViews[index].setTag(list.get(index).getBook());
				imageViews[index].setOnClickListener(null);
				imageViews[index].setOnClickListener(this);
				progressBars[index].setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Used when no recommendations arrive; the image views keep no listener, so they stay inert.
	 */
	private void giveUpRelatedBooks(ProgressBar[] progressBars) 
	{
		for (ProgressBar bar : progressBars)
		{
			bar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The price label is the only view with its own case; every other click comes from a
	 * related-book cover and relies on its JSON tag.
	 */
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			case R.id.gdsc_tv_book_detail_price:
				if(isReadable)
				{
					FBFileUtil.openBook(getActivity(),title);
					break;
				}
				
				if(isDownloading)
				{
					UIUtil.showMessageText(getActivity(), getResources().getString(R.string.gdsc_downloading));
					break;
				}
				
				if(isResolving)
				{
					UIUtil.showMessageText(getActivity(), getResources().getString(R.string.gdsc_file_resolving));
					break;
				}
				
				// Free and limited-free books download with no order number. Priced books go
				// through confirmation and payment. DOWNLOADABLE reuses the order number kept in
				// outTradeNo.
				if(((BookActivity)getActivity()).connected())
				{
					switch (priceInfo) 
					{
			
						case FREE:
						case LIMITED_FREE:
							downloadBook(null);
							break;
			
						case NORMAL:
							confirmToBuy();
							break;
			
						case CUT:
							confirmToBuy();
							break;
			
						case DOWNLOADABLE:
							downloadBook(outTradeNo);
							break;
			
						default:
							break;
					}
				}
				else
				{
					UIUtil.showMessageText(getActivity(), getResources().getString(R.string.gdsc_lost_connection));
				}
				break;
			default:
				JSONObject book = (JSONObject) v.getTag();
				onBookItemClickListener.onBookItemClick(book);
				break;
		}
	}

	/**
	 * Keeps one horizontal bar per book id in the global map, with max set to the file size and
	 * progress starting at the saved size. When a bar already exists for this book, nothing is
	 * added to this cover frame.
	 */
	private void showProgress(int completeSize) 
	{
		ProgressBar pb = Global.getInstance(getActivity()).progressBars.get(detailedBookInfo.getBookID());
		if (pb == null)
		{
			ProgressBar progressBar = new ProgressBar(getActivity().getApplicationContext(), null, android.R.attr.progressBarStyleHorizontal);
			progressBar.setMax(detailedBookInfo.getFileSize());
			progressBar.setProgress(completeSize);
			Global.getInstance(getActivity()).progressBars.put(detailedBookInfo.getBookID(), progressBar);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
			fl_book_detail_cover.addView(progressBar, params);
		}
	}

	/**
	 * The downloader is looked up by book id in a global map and created only if absent, so
	 * repeated clicks or a reopened screen share one download. A running downloader is not started
	 * again. Otherwise the progress receiver is registered, the bar is shown at the saved size so
	 * the download resumes visibly, and the activity indicator is refreshed.
	 */
	private void downloadBook(String outTradeNo) 
	{
		tv_price.setText("　" + getResources().getString(R.string.gdsc_downloading) + "　");
		isDownloading = true;
		
		BookActivity activity = (BookActivity) getActivity();
		if (activity.mBound) 
		{
			downloader = Global.getInstance(getActivity()).downloaders.get(detailedBookInfo.getBookID());
			if (downloader == null) 
			{
				downloader = new Downloader(detailedBookInfo.getBookID(), detailedBookInfo.getFileSize(), detailedBookInfo.getSimpleBookInfo().getTitle(), getActivity(), detailedBookInfo.getSimpleBookInfo().getAuthor(), detailedBookInfo.getSimpleBookInfo().getPicPath(), outTradeNo, isZip);
				Global.getInstance(getActivity()).downloaders.put(detailedBookInfo.getBookID(), downloader);
			}

			if (downloader.isDownloading()) {
				Log.i(getClass().getSimpleName(), "拒绝重复下载");
			} else {
				Global.getInstance(getActivity()).registerShowProgressReceiver();
				int completeSize = downloader.getInfo().getCompleteSize();
				showProgress(completeSize);
				downloader.download();
				activity.updateIndicator();
			}
		}

	}
	
    /**
     * 获取外部订单号
     * <p>
     * 外部订单号格式：yyyyMMddHHmmss_bookId_udid
     */
	private String getOutTradeNo()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Date nowdate = new Date();
		StringBuilder sb = new StringBuilder(sdf.format(nowdate));
		// With book id 42 and device id U, this yields the 14 timestamp digits followed by _42_U.
		// The value is also kept in the field so the payment result can record it.
		sb.append("_" + detailedBookInfo.getBookID()+"_" + Global.getUdid());

		outTradeNo = sb.toString();
		Log.d(TAG, "create out_trade_no=" + outTradeNo);
		return outTradeNo;
	}

	/**
	 * Returns null for an empty description and at most the first 20 characters otherwise; a
	 * 25-character description keeps characters 0 to 19.
	 */
	private String getBookDescription() 
	{
		String description = detailedBookInfo.getSimpleBookInfo().getDescription();
		if (TextUtils.isEmpty(description)) 
		{
			return null;
		}
		else if(description.length() >20)
		{
			description = description.substring(0, 20);
		}

		return description;
	}

    /**
     * Returns sign_type="RSA" with the quotes included; the handler appends it last to the order
     * string.
     */
    String getSignType() {
        String getSignType = "sign_type=" + "\"" + "RSA" + "\"";
        return getSignType;
    }

	/**
	 * Dismissal errors are swallowed, and the field is cleared so that later calls do nothing.
	 */
	private void closeProgress() 
	{
		try 
		{
			if (null != this.mProgress) 
			{
				mProgress.dismiss();
				mProgress = null;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns after only a log line when detectMobile_sp reports false. total_fee is the original
	 * price for NORMAL, the actual price for CUT, and null otherwise. Each attempt makes a fresh
	 * order number.
	 */
	private void pay() 
	{
		MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(getActivity());
		boolean isMobile_spExist = mspHelper.detectMobile_sp();
		if (!isMobile_spExist)
		{
			Log.d(getClass().getSimpleName(),"未安装支付服务");
			return ;
		}
		Log.d(getClass().getSimpleName(),"支付服务已安装");

		try 
		{
			final Map<String, String> parameterMap = new HashMap<String, String>(3);
			parameterMap.put("subject", title);
			parameterMap.put("body", getBookDescription());
			String priceStr = null;
			if(PriceInfo.NORMAL.equals(priceInfo))
			{
				priceStr = detailedBookInfo.getSimpleBookInfo().getOriginalPrice();
			}
			else if(PriceInfo.CUT.equals(priceInfo))
			{
				priceStr = detailedBookInfo.getSimpleBookInfo().getActualPrice();
			}
			parameterMap.put("total_fee", priceStr);
			parameterMap.put("out_trade_no", getOutTradeNo());

			// 将out_trade_no、subject、body、total_fee发给服务端，取回签名后的订单信息
			ThreadPoolUtils.execute(new Runnable() 
			{
				@Override
				public void run() 
				{
					String strsign = null;
					try 
					{
						strsign = NetUtil.getStrFromUrl(ConstantGDSC.SIGN_URL_STR, parameterMap);
						if (!TextUtils.isEmpty(strsign)) 
						{
							handler.obtainMessage(MSG_WHAT_SIGN, URLDecoder.decode(strsign)).sendToTarget();
						}
					} 
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			});
		} 
		catch (Exception e1) 
		{
			UIUtil.showMessageText(getActivity(), getResources().getString(R.string.gdsc_remote_call_failed));
		}
	}
	
	/**
	 * The dialog's message view exists only after the first show(), so centering comes between two
	 * show() calls. Pay runs only on the positive button.
	 */
	private void confirmToBuy()
	{
		TextView dialogTitle = (TextView) View.inflate(getActivity(), R.layout.dialog_title, null);
		dialogTitle.setText(getResources().getString(R.string.gdsc_buy_confirm));
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setCustomTitle(dialogTitle)
		.setMessage("确定购买《" + title + "》？")
		.setPositiveButton(getResources().getString(R.string.gdsc_ensure), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				pay();
			}
		})
		.setNegativeButton(getResources().getString(R.string.gdsc_cancel), null)
		.show();
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		message.setGravity(Gravity.CENTER);
		dialog.show();
	}
	
    /**
     * Confirming starts UpdateService with the app URL as the appUrl extra; cancelling just closes
     * the dialog.
     */
    private void showUpdateDialog(final String appUrl)
    {
    	TextView dialogTitle = (TextView) View.inflate(getActivity(), R.layout.dialog_title, null);
    	dialogTitle.setText(getResources().getString(R.string.gdsc_version_update));
    	AlertDialog dialog = new AlertDialog.Builder(getActivity())
    	.setCustomTitle(dialogTitle)
    	.setMessage(getResources().getString(R.string.gdsc_not_support_zip))
    	.setPositiveButton(getResources().getString(R.string.gdsc_update_app), new DialogInterface.OnClickListener()
    	{
    		@Override
    		public void onClick(DialogInterface dialog, int which)
    		{
    			Intent updateIntent = new Intent(getActivity(), UpdateService.class);
    			updateIntent.putExtra("appUrl", appUrl);
    			getActivity().startService(updateIntent);
    		}
    	})
    	.setNegativeButton(getResources().getString(R.string.gdsc_cancel), null)
    	.show();
    	dialog.show();
    }

	/**
	 * Returns trade_no only when status is 0. A null object, a non-zero status or a missing key
	 * gives null, and only a non-null result triggers MSG_WHAT_BOUGHT.
	 */
	private String getFormerTradeNo(JSONObject jObj)
	{
		String trade_no =  null;
		if (jObj != null) 
		{
			try 
			{
				int status = jObj.getInt("status");
				if(status == 0)
					trade_no = jObj.getString("trade_no");
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		return trade_no;
	}
	
	/**
	 * Listens for the canDownloadBook broadcast and reuses an existing receiver instance if one is
	 * held.
	 */
	private void registerDownloadableReceiver()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.canDownloadBook");
		
		if(downloadableReceiver == null)
			downloadableReceiver = new DownloadableReceiver();
		getActivity().registerReceiver(downloadableReceiver, filter);
	}

	/**
	 * Clearing the field makes a second call a no-op instead of unregistering twice.
	 */
	private void unregisterDownloadableReceiver()
	{
		if(downloadableReceiver != null)
		{
			getActivity().unregisterReceiver(downloadableReceiver);
			downloadableReceiver = null;
		}
	}
	
	/**
	 * Runs on the main thread, because registerReceiver is given no handler. It switches the
	 * button to download mode, so the next click calls downloadBook with the stored order number.
	 */
	class DownloadableReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			tv_price.setText("　" + getResources().getString(R.string.gdsc_download) + "　");
			priceInfo = PriceInfo.DOWNLOADABLE;
		}
		
	}

	/**
	 * After a zip download the label reads downloaded, but isReadable stays false, so a click
	 * falls through to the price switch. Other files become readable and open on click.
	 */
	public void onResolveFinish() 
	{
		isResolving = false;
		if(isZip)
		{
			tv_price.setText("　" + getResources().getString(R.string.gdsc_downloaded) + "　");		
		}
		else
		{
			tv_price.setText("　" +getResources().getString(R.string.gdsc_read) + "　");
			isReadable = true;
		}
	}

	/**
	 * Moves from downloading to resolving; clicks show the resolving toast until onResolveFinish
	 * clears the flag.
	 */
	public void onDownloadFinish()
	{
		isDownloading = false;
		isResolving = true;
		tv_price.setText("　" +getResources().getString(R.string.gdsc_file_resolving) + "　");
	}

}
