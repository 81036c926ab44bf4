/*
 * Shows the store's recommendation page: a header with an auto-scrolling banner pager, indicator
 * dots and two second-level pictures, above a list of books, all filled from one JSON download.
 * onCreateView builds the views and starts a DownloadJSONTask. Its background step calls parse to
 * sort the response's boxes into banner, second-level and book lists, and its onPostExecute fills
 * the pager, the two pictures and the list adapter. When there are at least two banners, a
 * single-thread scheduled executor runs ScrollTask every five seconds, which posts to the
 * fragment's handler to advance the pager. MyPageChangeListener moves the focused dot and shares
 * currentItem with ScrollTask under a lock on viewPager. The host must be a StoreActivity that
 * implements OnBooksClickListener, which gets banner and picture clicks, and
 * OnBookItemClickListener, which gets list-row clicks.
 */
package com.velbevia.gudianshucheng.store.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.velbevia.gudianshucheng.store.R;
import com.velbevia.gudianshucheng.store.activity.PreferencesActivity;
import com.velbevia.gudianshucheng.store.activity.SearchSubmitActivity;
import com.velbevia.gudianshucheng.store.activity.StoreActivity;
import com.velbevia.gudianshucheng.store.adapter.BookListAdapter;
import com.velbevia.gudianshucheng.store.domain.BookItemInfo;
import com.velbevia.gudianshucheng.store.domain.BookSubject;
import com.velbevia.gudianshucheng.store.domain.DownloadUrlRequest;
import com.velbevia.gudianshucheng.store.domain.Link;
import com.velbevia.gudianshucheng.store.domain.RecommendationInfo;
import com.velbevia.gudianshucheng.store.domain.RecommendationItem;
import com.velbevia.gudianshucheng.store.domain.RecommendationItemInfo;
import com.velbevia.gudianshucheng.store.engine.Global;
import com.velbevia.gudianshucheng.store.listener.OnBookItemClickListener;
import com.velbevia.gudianshucheng.store.listener.OnBooksClickListener;
import com.velbevia.gudianshucheng.store.util.AsyncImageLoader;
import com.velbevia.gudianshucheng.store.util.ConstantGDSC;
import com.velbevia.gudianshucheng.store.util.JsonUtil;
import com.velbevia.gudianshucheng.store.util.Log;
import com.velbevia.gudianshucheng.store.util.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own OnClickListener, so one onClick serves the two header buttons, the two
 * second-level pictures and every banner image.
 */
public class RecommendationFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "RecommendationFragment";
	/**
	 * Message what-code that moves the pager to currentItem; ScrollTask sends it and the
	 * fragment's handler acts on it.
	 */
	private static final int SCROLL = 0;
	/**
	 * Values of box_property: 1 makes a box a book subject and 2 makes it a link;
	 * getRecommendationItemInfo returns null for any other value.
	 */
	private static final int BOX_PROPERTY_BOOK = 1;
	private static final int BOX_PROPERTY_LINK = 2;
	private OnBookItemClickListener mBookCallback;
	private OnBooksClickListener mCallback;
	private View ibtn_search;
	private View ibtn_setting;
	private ViewPager viewPager;
	private View progressBar;
	private ListView listView;
	/**
	 * Banner entries from the last download; null until onPostExecute sets it, and read by
	 * onStart, MyAdapter, ScrollTask and the page listener.
	 */
	private List<RecommendationItemInfo> lv1ItemInfoList;
	private View ll_dots_container = null;
	/**
	 * Indicator dot views, one per banner up to six; built only when there are at least two
	 * banners.
	 */
	private List<View> dots ;
	/**
	 * Created anew in onStart or onPostExecute and shut down in onStop, since a shut-down executor
	 * cannot run new tasks.
	 */
	private ScheduledExecutorService scheduledExecutorService ;  
	/**
	 * Virtual pager page that auto-scroll uses; ScrollTask and onPageSelected write it while
	 * holding the viewPager lock.
	 */
	private int currentItem = 0;
	private DownloadJSONTask downloadTask;
	private ImageView iv_second_recommendation_left = null;
	private ImageView iv_second_recommendation_right = null;
	private ProgressBar pb_second_recommendation_left = null;
	private ProgressBar pb_second_recommendation_right = null;
	
	
	private View tv_error;
	/**
	 * Values of box_type_id: 1 puts a box among the banners and 2 among the second-level pictures;
	 * parse sends any value above 2 to the book list and skips 0 and below.
	 */
	private static final int LEVEL1=1;
	private static final int LEVEL2=2;
	private static final int LEVEL3=0;
	
	/**
	 * JSON keys read from each box of the response's data array.
	 */
	private static final String TAG_LEVEL = "box_type_id";
	private static final String TAG_SUBJECT_TITLE = "box_name";
	private static final String TAG_PIC_PATH = "box_pic2";
	private static final String TAG_URL = "box_url";
	private static final String TAG_BOOK = "book";
	private static final String TAG_BOX_PROPERTY = "box_property";

	private View headerView;
	  @Override   
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,   
	            Bundle savedInstanceState) {
		// Screen width in pixels, used below to size the banner pager.
		width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		  Log.d(TAG, "onCreateView");
		  View view = inflater.inflate(R.layout.gdsc_recommendation_content, container, false);
		  
		  ibtn_search = view.findViewById(R.id.gdsc_ibtn_search_recommendation);
		  ibtn_setting = view.findViewById(R.id.gdsc_ibtn_setting_recommendation);
		  progressBar = view.findViewById(R.id.gdsc_pb_recommendation);
		  listView = (ListView)view.findViewById(R.id.gdsc_lv_recommendation);
		  listView.setOnItemClickListener(null);
		  // A row passes its adapter item, cast to JSONObject, to the host's
		  // OnBookItemClickListener.
		  listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					JSONObject book = (JSONObject)parent.getItemAtPosition(position);
					mBookCallback.onBookItemClick(book);
				}
	    	});

		  tv_error = view.findViewById(R.id.gdsc_tv_recommendation_error);
		  // The header holds the banner pager, its dots and the two second-level pictures, and it
		  // scrolls with the list as the list's first row.
		  headerView = View.inflate(getActivity(), R.layout.gdsc_header_recommendation, null);
		  View imageContent = headerView.findViewById(R.id.inner_recommendation_img_content);
		  imageContent.measure(0, 0);
		  iv_second_recommendation_left=(ImageView) headerView.findViewById(R.id.gdsc_iv_second_recommendation_left);
		  iv_second_recommendation_right=(ImageView) headerView.findViewById(R.id.gdsc_iv_second_recommendation_right);
		  pb_second_recommendation_left = (ProgressBar) headerView.findViewById(R.id.gdsc_pb_second_recommendation_left);
		  pb_second_recommendation_right = (ProgressBar) headerView.findViewById(R.id.gdsc_pb_second_recommendation_right);
		  ll_dots_container = headerView.findViewById(R.id.gdsc_ll_dots_container);
		  listView.addHeaderView(headerView);
		  
		  viewPager = (ViewPager) headerView.findViewById(R.id.gdsc_vp_first_recommendation);
		  
		  ViewGroup.LayoutParams params=viewPager.getLayoutParams();
		    params.width=width;
		    // The pager keeps a fixed aspect ratio: on a 720-pixel-wide screen the height is
		    // (int)(720 * 0.41333333) = 297.
		    params.height=(int)(width*0.41333333F);
		    currentItem =0;
		    // The banners of an earlier view are not scrolled: onPostExecute starts this view's.
		    lv1ItemInfoList = null;
		    
		    // The request sends the app id and the installed version name along with the
		    // recommendation URL.
		    Map<String, String> parameterMap = new HashMap<String, String>();
		    parameterMap.put("appid", ConstantGDSC.VALUE_PARAM_APPID);
		    parameterMap.put("version", Global.getVersionName());
			DownloadUrlRequest request = new DownloadUrlRequest(ConstantGDSC.RECOMMENDATION_URL_STR, parameterMap);
			// A new download starts every time the view is created and is cancelled when the view
			// is destroyed. The progress bar is shown until onPostExecute runs.
			downloadTask = new DownloadJSONTask();
			downloadTask.execute(request);
	    return view; 
	    }  
	  @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	        StoreActivity sActivity = (StoreActivity)getActivity();
	        // The cast requires the host to be a StoreActivity; this posts a message with what 3
	        // to that activity's handler.
	        sActivity.handler.obtainMessage(3).sendToTarget();
	    }
	  @Override
	    public void onStart() {
	        super.onStart();
	        // lv1ItemInfoList is only set in onPostExecute. Auto-scroll starts here when the download
	        // has already found at least two banners, and otherwise in onPostExecute.
	        if(lv1ItemInfoList != null && lv1ItemInfoList.size()>1){
	        // The listener is attached only together with auto-scroll, because onPageSelected
	        // indexes the dots, and those exist only when there are two or more banners.
	        viewPager.setOnPageChangeListener(new MyPageChangeListener());
	        // A new executor is made here because onStop shuts the old one down; the first scroll
	        // comes five seconds after start and then every five seconds.
	        scheduledExecutorService =  Executors.newSingleThreadScheduledExecutor();  
	        /*每次向 handler 发消息*/    
	    	scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 5, 5, TimeUnit.SECONDS);
	        }
			ibtn_setting.setOnClickListener(this);
			ibtn_search.setOnClickListener(this);
			iv_second_recommendation_left.setOnClickListener(this);
			iv_second_recommendation_right.setOnClickListener(this);
	    }
	    @Override
	    public void onStop() {
	    	// Shutting down the executor ends the periodic ScrollTask runs, so no page changes are
	    	// posted while the fragment is stopped; the click listeners are removed to match those
	    	// set in onStart.
	    	if(scheduledExecutorService != null){
	        scheduledExecutorService.shutdown();
	        viewPager.setOnPageChangeListener(null);
	    	}
			ibtn_setting.setOnClickListener(null);
			ibtn_search.setOnClickListener(null);
			iv_second_recommendation_left.setOnClickListener(null);
			iv_second_recommendation_right.setOnClickListener(null);
	        super.onStop();
	    }
	    @Override
	    public void onDestroyView() {
	    	// cancel(true) may interrupt the download, and a cancelled AsyncTask does not run
	    	// onPostExecute, so the result never reaches the views of the destroyed hierarchy.
	    	downloadTask.cancel(true);
	    	super.onDestroyView();
	    }

	/**
	 * Runs on the background thread. Returns null when the object is null, when status or
	 * description is missing, or when status is not 0. Otherwise it returns the three lists; the
	 * book list is null when no box has a type above 2.
	 */
	private RecommendationInfo parse(JSONObject jObj){
		if(jObj == null){
			return null;
		}
		try {
			System.out.println("RecommendationFragment.parse()-->"+jObj.toString());
			int status = jObj.getInt("status");
			String jsonDescription = jObj.getString("description");
			if(status==0){
					// These local lists shadow the field, which only onPostExecute sets.
					List<RecommendationItemInfo> lv1ItemInfoList = new ArrayList<RecommendationItemInfo>();
					List<RecommendationItemInfo> lv2ItemInfoList = new ArrayList<RecommendationItemInfo>(2);
					List<BookItemInfo> lv3ItemInfoList = null;
					JSONArray jsonArray = jObj.getJSONArray("data");
					
					// Each box is handled in its own try, so a malformed box is printed and
					// skipped while the rest still load.
					for(int i=0;i<jsonArray.length();i++){
							try {
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								Integer level = jsonObject.getInt(TAG_LEVEL);
								if(LEVEL1 == level){
								RecommendationItemInfo lv1ItemInfo = getRecommendationItemInfo(jsonObject);
								if(lv1ItemInfo!=null){
									lv1ItemInfoList.add(lv1ItemInfo);
								}
								}else if(LEVEL2 == level){
									RecommendationItemInfo lv2ItemInfo = getRecommendationItemInfo(jsonObject);
									if(lv2ItemInfo!=null){
										lv2ItemInfoList.add(lv2ItemInfo);
									}
								}else if(level>LEVEL2){
										// Books of every box with a type above 2 are merged into
										// one list in response order; for example, boxes of 3 and
										// 4 books give 7 rows.
										JSONArray books = jsonObject.getJSONArray(TAG_BOOK);
										// Each box's books go to StoreActivity.checkMaxBookId with
										// the favourite max-book-id key before they become rows.
										StoreActivity sActivity = (StoreActivity)getActivity();
										sActivity.checkMaxBookId(books, ConstantGDSC.PREFERENCES_KEY_FAVORITE_MAX_BOOKID);
										int booksSize = books.length();
										// The first box's book count sets the list's starting
										// capacity, and the list grows for later boxes.
										if(lv3ItemInfoList == null){
											lv3ItemInfoList = new ArrayList<BookItemInfo>(booksSize);
										}
										for(int booksIndex=0; booksIndex<booksSize; booksIndex++){
											JSONObject book = books.getJSONObject(booksIndex);
											BookItemInfo item = new BookItemInfo(JsonUtil
													.getSimpleBookInfo(book), book);
											lv3ItemInfoList.add(item);
										}
								}
								
								
							} catch (Exception e) {
								e.printStackTrace();
							}
					}
					
					return new RecommendationInfo(lv1ItemInfoList,lv2ItemInfoList,lv3ItemInfoList);
				}else{
					// A non-zero status logs the server's description and falls through to return
					// null, which onPostExecute shows as the error view.
					Log.e(RecommendationFragment.class.getSimpleName(), jsonDescription);
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * SharedPreferences file and keys that hold the measured size of the second-level pictures.
	 */
	String mShareName = "gdsc_p_t";
	String mShareW = "w";
	String mShareH = "h";
	
	/**
	 * Returns the stored width, and measures and stores the view's current width only when none is
	 * stored or the stored one is 0. For example, if the first call sees a width of 340, every
	 * later call returns 340, even across launches; a first call that sees 0 stores 0 and measures
	 * again next time.
	 */
	public int getPicWidth(View view){
		int iv_w = readIntValue(view.getContext(), mShareName, mShareW, -1);
		if(iv_w == -1 || iv_w == 0){
			iv_w = view.getWidth();
			writeIntValue(view.getContext(), mShareName, mShareW, iv_w);
		}
		return iv_w;
	}
	
	/**
	 * Same scheme as getPicWidth, for the height under key h.
	 */
	public int getPicHeight(View view){
		int iv_h = readIntValue(view.getContext(), mShareName, mShareH, -1);
		if(iv_h == -1 || iv_h == 0){
			iv_h = view.getHeight();
			writeIntValue(view.getContext(), mShareName, mShareH, iv_h);
		}
		return iv_h;
	}
	/**
	 * Both helpers are synchronized on the class, so a read and a write through them do not
	 * overlap.
	 */
	public synchronized static int readIntValue(Context context, String share_name,String key ,int defaultValue)
	{
		SharedPreferences sp = context.getSharedPreferences(share_name, Context.MODE_PRIVATE);
		return sp.getInt(key, defaultValue);
		
	}
	/**
	 * commit writes synchronously and returns whether the write succeeded.
	 */
	public synchronized static boolean writeIntValue(Context context,String share_name , String key ,int putValue)
	{
		SharedPreferences sp = context.getSharedPreferences(share_name, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, putValue);
		return editor.commit();
	}
	/**
	 * Downloads and parses the recommendation JSON off the main thread, then fills the header and
	 * the list on the main thread.
	 */
	class DownloadJSONTask extends AsyncTask<DownloadUrlRequest, Void, RecommendationInfo> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected RecommendationInfo doInBackground(DownloadUrlRequest... params) {
			// Only the first request passed to execute is used.
			String urlString = params[0].getUrlString();
			Map<String, String> parameterMap = params[0].getParameterMap();
			JSONObject jObj=null;
			RecommendationInfo data = null;
			try {
			// Any failure while downloading or parsing is printed and turns into a null result,
			// which shows the error view.
			jObj = NetUtil.getJSONFromIS(NetUtil.downloadUrl(urlString, parameterMap));
			data = parse(jObj);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return data;
		}

		@Override
		protected void onPostExecute(RecommendationInfo result) {
			super.onPostExecute(result);
			progressBar.setVisibility(View.INVISIBLE);
			if(result == null){
				listView.setVisibility(View.GONE);
				tv_error.setVisibility(View.VISIBLE);
			}else{
				// Setting the field lets onStart, MyAdapter, ScrollTask and the page listener see
				// the banners.
				lv1ItemInfoList = result.getLv1ItemInfoList();
				List<RecommendationItemInfo> lv2ItemInfoList = result.getLv2ItemInfoList();
				List<BookItemInfo> lv3ItemInfoList = result.getLv3ItemInfoList();
				
				if(lv1ItemInfoList != null){
				if(lv1ItemInfoList.size()>1){
					dots = new ArrayList<View>();
					final String baseDotTag = "gdsc_dot";
					// The header has six dot views tagged gdsc_dot0 to gdsc_dot5; dots for
					// existing banners are kept and the rest are hidden. For example, 3 banners
					// keep dots 0 to 2 and hide dots 3 to 5.
					for(int i=0;i<6;i++){
						String dotTag = baseDotTag+i;
						View view = headerView.findViewWithTag(dotTag);
						if(i<lv1ItemInfoList.size()){
							dots.add(view);
						}else{
							view.setVisibility(View.GONE);
						}
					}
				}else if(lv1ItemInfoList.size() == 1){
					// A single banner needs no indicator, so the whole dot row is hidden.
					ll_dots_container.setVisibility(View.GONE);
				}
				// MyAdapter reads the banner count when it is built, so it must be created after
				// lv1ItemInfoList is set.
				viewPager.setAdapter(new MyAdapter());
				// The download usually ends after onStart, which then had no banners to scroll.
				if(lv1ItemInfoList.size()>1 && isResumed()){
					viewPager.setOnPageChangeListener(new MyPageChangeListener());
					scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
					scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 5, 5, TimeUnit.SECONDS);
				}
				}
				if(lv2ItemInfoList != null && lv2ItemInfoList.size()>0){
					// Only the first two second-level boxes are shown: the first on the left and,
					// if present, the second on the right.
					final RecommendationItem itemLeft = lv2ItemInfoList.get(0).getItem();
					String picPath = lv2ItemInfoList.get(0).getPicPath();
					pb_second_recommendation_left.setVisibility(View.VISIBLE);
					// A non-null return is a drawable that can be applied at once; otherwise the
					// callback applies the image when it arrives. Both paths size the picture and
					// set the item as its tag for onClick.
					Drawable cacheImage = AsyncImageLoader.getInstance().loadDrawable(picPath, new AsyncImageLoader.ImageCallback() {
						
						@Override
						public  void imageLoaded(Drawable imageDrawable, String imageUrl) {
							// A failed load (null) keeps the placeholder.
							if(imageDrawable != null){
								// Sizes come from the stored values, so the picture is drawn at
								// the first non-zero size measured for the view.
								int width_l = getPicWidth(iv_second_recommendation_left);
								int height_l = getPicHeight(iv_second_recommendation_left);
								imageDrawable.setBounds(0, 0, width_l, height_l);
								iv_second_recommendation_left.setImageDrawable(imageDrawable);
								ViewGroup.LayoutParams params = iv_second_recommendation_left.getLayoutParams();
								params.width=width_l;
								params.height=height_l;
							}
							iv_second_recommendation_left.setTag(itemLeft);
							pb_second_recommendation_left.setVisibility(View.INVISIBLE);
						}
					});
					if(cacheImage != null){
						int width_l = getPicWidth(iv_second_recommendation_left);
						int height_l = getPicHeight(iv_second_recommendation_left);
						cacheImage.setBounds(0, 0, width_l, height_l);
						iv_second_recommendation_left.setImageDrawable(cacheImage);
						ViewGroup.LayoutParams params = iv_second_recommendation_left.getLayoutParams();
						params.width=width_l;
						params.height=height_l;
						iv_second_recommendation_left.setTag(itemLeft);
						pb_second_recommendation_left.setVisibility(View.INVISIBLE);
					}
					// The right picture is filled only when the response has a second second-level
					// box.
					if(lv2ItemInfoList.size()>1){
					final RecommendationItem itemRight = lv2ItemInfoList.get(1).getItem();
					picPath = lv2ItemInfoList.get(1).getPicPath();
					pb_second_recommendation_right.setVisibility(View.VISIBLE);
					cacheImage = AsyncImageLoader.getInstance().loadDrawable(picPath, new AsyncImageLoader.ImageCallback() {
						
						@Override
						public  void imageLoaded(Drawable imageDrawable, String imageUrl) {
							// A failed load (null) keeps the placeholder.
							if(imageDrawable != null){
								int width_r = getPicWidth(iv_second_recommendation_right);
								int height_r = getPicHeight(iv_second_recommendation_right);
								imageDrawable.setBounds(0, 0, width_r, height_r);
								iv_second_recommendation_right.setImageDrawable(imageDrawable);
								ViewGroup.LayoutParams params = iv_second_recommendation_right.getLayoutParams();
								params.width=width_r;
								params.height=height_r;
							}
							iv_second_recommendation_right.setTag(itemRight);
							pb_second_recommendation_right.setVisibility(View.INVISIBLE);
						}
					});
					if(cacheImage != null){
						int width_r = getPicWidth(iv_second_recommendation_right);
						int height_r = getPicHeight(iv_second_recommendation_right);
						cacheImage.setBounds(0, 0, width_r, height_r);
						iv_second_recommendation_right.setImageDrawable(cacheImage);
						ViewGroup.LayoutParams params = iv_second_recommendation_right.getLayoutParams();
						params.width=width_r;
						params.height=height_r;
						iv_second_recommendation_right.setTag(itemRight);
						pb_second_recommendation_right.setVisibility(View.INVISIBLE);
					}
					}
				}
				
				if(lv3ItemInfoList != null && lv3ItemInfoList.size()>0){
					BookListAdapter adapter = new BookListAdapter(getActivity(),lv3ItemInfoList,listView);
	        		listView.setAdapter(adapter);
				}else{
					// With no book rows, the list is hidden and the header is added to the list's
					// parent instead, so the banners and pictures still show.
					listView.setVisibility(View.GONE);
					((ViewGroup)listView.getParent()).addView(headerView);
				}
			}

		}

	}	
	/* 
	 * 定义一个内部类，继承PagerAdapter作为ViewPager的适配器 
	 */  
		 private class MyAdapter extends PagerAdapter{  
			 /**
			  * The banner count is read once, when onPostExecute creates the adapter.
			  */
			 int size = lv1ItemInfoList.size();
			 
		  /*  
		   * 用于获取当前窗口界面数量 
		   * @see android.support.v4.view.PagerAdapter#getCount() 
		   */  
		  @Override  
		  public int getCount() {  
		   // With two or more banners the pager gets 100 virtual pages per banner, so swiping
		   // forward keeps cycling; for example, 3 banners give 300 pages. With one or zero
		   // banners the count is the real one.
		   return size>1?size*100:size;  
		  }  
		  
		  /* 
		   * 判断是否由对象生成界面 
		   * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.View, java.lang.Object) 
		   */  
		  @Override  
		  public boolean isViewFromObject(View view, Object object) {  
		   return view==object;  
		  }  
		  
		  /*这个方法用于实例化页卡*/  
		  @Override               //container:页卡的父容器,position:当前要实例化的页卡的索引  
		  public Object instantiateItem(ViewGroup container, final int position) {  
			  // Maps the virtual page to a banner; with 3 banners, page 7 shows banner 1.
			  final int i = position%size;
			  
			   // Each page is a new frame with its own progress bar.
			   FrameLayout frameLayout = (FrameLayout)View.inflate(getActivity(), R.layout.gdsc_first_recommendation_item, null);
			   final View pb = frameLayout.findViewById(R.id.gdsc_pb_first_recommendation);
			   final ImageView iv = new ImageView(getActivity());
			   iv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			   iv.setScaleType(ImageView.ScaleType.FIT_XY);
			   // Placeholder shown until the banner image arrives.
			   iv.setImageDrawable(getResources().getDrawable(R.drawable.gdsc_default_sample_s));
			   
			   // Added at index 0 so the image is drawn beneath the frame's progress bar.
			   frameLayout.addView(iv, 0);
			   String picPath = lv1ItemInfoList.get(i).getPicPath();
			   final RecommendationItem item = lv1ItemInfoList.get(i).getItem();
			   pb.setVisibility(View.VISIBLE);
			   Drawable cacheImage = AsyncImageLoader.getInstance().loadDrawable(picPath, new AsyncImageLoader.ImageCallback() {
					
					@Override
					public  void imageLoaded(Drawable imageDrawable, String imageUrl) {
						
						// A failed load (null) keeps the placeholder.
						if(imageDrawable != null){
							iv.setImageDrawable(imageDrawable);
							System.err.println("-->"+imageDrawable.getIntrinsicWidth() + ";" + imageDrawable.getIntrinsicHeight());
						}
						// The tag and click listener are set only once loading ends, so a banner
						// still loading does not respond to clicks.
						iv.setTag(item);
						iv.setOnClickListener(null);
						iv.setOnClickListener(RecommendationFragment.this);
						pb.setVisibility(View.INVISIBLE);
					}
				});
			   if(cacheImage != null){
				   iv.setImageDrawable(cacheImage);
				   System.err.println("-->"+cacheImage.getIntrinsicWidth()+";"+cacheImage.getIntrinsicHeight());
				   iv.setTag(item);
				   iv.setOnClickListener(null);
				   iv.setOnClickListener(RecommendationFragment.this);
				   pb.setVisibility(View.INVISIBLE);
			   }
			   // The frame is both the page's view and its key object, which matches the identity
			   // check in isViewFromObject.
			   container.addView(frameLayout);  
			   return frameLayout;  
		  }  
		  
		  /*销毁页卡*/  
		  @Override   
		  public void destroyItem(ViewGroup container, int position, Object object) {  
		   //从当前container中删除指定位置（position）的View  
		   container.removeView((View)object);  
		  }  
		  }  
		 /**
		  * Created with the fragment, so it handles messages on the looper of the thread that
		  * created the fragment.
		  */
		 private Handler handler = new Handler() {      
			    
	        @Override    
	        public void handleMessage(Message msg) {    
	            switch (msg.what) {      
	                // Moves the pager to the page ScrollTask just chose; the page change calls
	                // onPageSelected, which updates the dots.
	                case SCROLL:    viewPager.setCurrentItem(currentItem); break;    
	                default:    
	                    break;    
	            } 
	        }    
	    };    
		 private class ScrollTask implements Runnable {     
	        public void run() {    
	            // Holds the viewPager lock so this increment does not interleave with the write in
	            // onPageSelected. With 3 banners, currentItem 299 becomes 0.
	            synchronized (viewPager) {    
	            	// This increments on the executor thread, but the page change is posted to the
	            	// handler so that setCurrentItem runs on the looper thread the handler was
	            	// created with. After the last page it goes on from the first one, which shows
	            	// the next banner.
	            	currentItem = (currentItem + 1) % (lv1ItemInfoList.size() * 100);    
	                handler.obtainMessage(SCROLL).sendToTarget();    
	            }    
	        }   
		 }
		 /*
		  * 页卡切换监听 
		  */  
		 private class MyPageChangeListener implements ViewPager.OnPageChangeListener{  
			  
		  /**
		   * Dot index that was last focused, so it can be reset when another page is selected.
		   */
		  private int oldPosition = 0;
		  public void onPageScrollStateChanged(int state) {  
		// state ==1的时辰默示正在滑动，state==2的时辰默示滑动完毕了，state==0的时辰默示什么都没做。  
		  }

		     
			  @Override  
		  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {  
		  }  
			  
		  /* 
		   * 记录当前页并更新指示点，position%size 为图片的实际位置
		   */
		  @Override  
		  public void onPageSelected(int position) {
		  // Storing the selected page lets auto-scroll continue from a page the user swiped to
		  // instead of jumping back.
		  synchronized (viewPager) {
			  currentItem = position;
		  }
		  // This converts the virtual page into a banner and dot index. For example, with 3
		  // banners, page 7 maps to dot 1. The dots list is only built when there is more than one
		  // banner, and this listener is only attached in that same case. Banners after the sixth
		  // have no dot.
		  if(position >= lv1ItemInfoList.size())
			  position%=lv1ItemInfoList.size();
		  if(oldPosition < dots.size())
			  dots.get(oldPosition).setBackgroundResource(R.drawable.gdsc_dot_normal);    
		  if(position < dots.size())
			  dots.get(position).setBackgroundResource(R.drawable.gdsc_dot_focused);    
	      // The stored value is the dot index, not the virtual page.
	      oldPosition = position; 
		  }  
		 }

		/**
		 * Keeps the host as both callbacks: onClick uses mCallback and the list rows use
		 * mBookCallback.
		 */
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			Log.d(TAG, "onAttach");
	        // This makes sure that the container activity has implemented
	        // the callback interface. If not, it throws an exception
	        try {
	            mCallback = (OnBooksClickListener) activity;
	        } catch (ClassCastException e) {
	            throw new ClassCastException(activity.toString()
	                    + " must implement OnBooksClickListener");
	        }
	        try {
	        	mBookCallback = (OnBookItemClickListener) activity;
	        } catch (ClassCastException e) {
	            throw new ClassCastException(activity.toString()
	                    + " must implement OnBookItemClickListener");
	        }
		}

		@Override
		public void onClick(View v) {
			// Dispatches by view id. Banner images and the two second-level pictures match no
			// case, so they reach the default branch carrying their RecommendationItem tag.
			switch(v.getId()){
			case R.id.gdsc_ibtn_setting_recommendation:
			    Intent intent_s = new Intent();
			    intent_s.setClassName(getActivity().getPackageName(), PreferencesActivity.class.getName());
			    startActivity(intent_s);
			    // The setting button also notifies the host after it starts PreferencesActivity.
			    mCallback.onBooksClick(v);
				break;
			case R.id.gdsc_ibtn_search_recommendation:
			    Intent intent_search = new Intent();
			    // The search button only starts SearchSubmitActivity and does not notify the host.
			    intent_search.setClassName(getActivity().getPackageName(), SearchSubmitActivity.class.getName());
			    startActivity(intent_search);
				break;
			default:
				mCallback.onBooksClick(v);
			}
		}
	/**
	 * Builds one banner or second-level entry from a box: property 1 gives a BookSubject of the
	 * box name and its book array, and property 2 gives a Link to the parsed box URL. Any other
	 * property or a missing key gives null, which parse drops.
	 */
	private RecommendationItemInfo getRecommendationItemInfo(
			JSONObject jsonObject) {
		try {
			String picPath = jsonObject.getString(TAG_PIC_PATH);
			int property = jsonObject.getInt(TAG_BOX_PROPERTY);
			if(BOX_PROPERTY_BOOK == property){
				JSONArray books = jsonObject.getJSONArray(TAG_BOOK);
				StoreActivity sActivity = (StoreActivity)getActivity();
				// As with book-list boxes, the books go through checkMaxBookId before use.
				sActivity.checkMaxBookId(books, ConstantGDSC.PREFERENCES_KEY_FAVORITE_MAX_BOOKID);
				String subjectTitle = jsonObject.getString(TAG_SUBJECT_TITLE);
				return new RecommendationItemInfo(picPath, new BookSubject(subjectTitle, books));
			}else if(BOX_PROPERTY_LINK == property){
				String urlStr = jsonObject.getString(TAG_URL);
				return new RecommendationItemInfo(picPath, new Link(Uri.parse(urlStr)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	 /**
	  * Screen width in pixels, set at the start of onCreateView.
	  */
	 int width = 0;
}
