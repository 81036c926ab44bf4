/*
 * Supplies the rows of a ListView of books, each showing a cover, title, author, description, and
 * either a price block or a downloaded marker. getView reuses row views through a ViewHolder kept
 * in the view's tag, resets the cover and progress bar, then asks the shared AsyncImageLoader for
 * the cover. A drawable returned at once is applied directly; a later callback finds the row's
 * views in the list through tag strings built from the cover path. Titles already in the local
 * library show the downloaded marker, and other books show prices styled by one of four price
 * kinds.
 */
package com.velbevia.gudianshucheng.store.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velbevia.gudianshucheng.store.R;
import com.velbevia.gudianshucheng.store.domain.BookItemInfo;
import com.velbevia.gudianshucheng.store.domain.SimpleBookInfo;
import com.velbevia.gudianshucheng.store.util.AsyncImageLoader;
import com.velbevia.gudianshucheng.store.util.GlobalValue;
import com.velbevia.gudianshucheng.store.util.PriceUtil;
import com.velbevia.gudianshucheng.store.util.SymbolUtil;

import java.util.List;

import org.geometerplus.android.fbreader.library.MyBooksDatabase;

public class BookListAdapter extends BaseAdapter {
	/**
	 * When true, each title is prefixed with its 1-based position; the three-argument constructor
	 * leaves it false.
	 */
	private boolean needOrdinal = false;
	private Context context;
	/**
	 * May be null, in which case getCount reports 0; addItems needs it to be non-null.
	 */
	private List<BookItemInfo> bookItemInfoList;
	/**
	 * Lets the image callback look views up by tag, because the row it started for may have been
	 * reused for another book by the time the image arrives.
	 */
	private ListView listView;
	
	public BookListAdapter(Context context,
			List<BookItemInfo> bookItemInfoList, ListView listView) {
		super();
		this.context = context;
		this.bookItemInfoList = bookItemInfoList;
		this.listView = listView;
	}

	public BookListAdapter(Context context,
			List<BookItemInfo> bookItemInfoList, ListView listView, boolean needOrdinal) {
		super();
		this.context = context;
		this.bookItemInfoList = bookItemInfoList;
		this.listView = listView;
		this.needOrdinal = needOrdinal;
	}
	
	/**
	 * Appends in place without notifying the list, so new rows appear only after
	 * notifyDataSetChanged is called.
	 */
	public void addItems(List<BookItemInfo> infoList) {
		bookItemInfoList.addAll(infoList);
	}
	
	@Override
	public int getCount() {
		return (bookItemInfoList != null) ? bookItemInfoList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the wrapped book rather than the BookItemInfo itself.
		return bookItemInfoList.get(position).getBook();
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids follow list order rather than identifying a book.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		
		if (convertView == null)
		{
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing the parent with false uses its layout params while leaving the attaching to
			// the ListView.
			convertView = li.inflate(R.layout.gdsc_book_list_item, parent, false);
			
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		final SimpleBookInfo bookInfo = bookItemInfoList.get(position).getSimpleBookInfo();
		
		if (bookInfo != null) {
			String picPath = bookInfo.getPicPath();
			// Distinct suffixes keep the cover and progress bar of one row apart, e.g. a picPath
			// of "a.jpg" gives "a.jpgiv" and "a.jpgpb"; findViewWithTag matches these by equals.
			final String tag_iv = picPath + "iv";
			final String tag_pb = picPath + "pb";
			
			viewHolder.iv_pic.setTag(tag_iv);
			// The default cover replaces whatever a reused row last showed, until the real image
			// is set.
			viewHolder.iv_pic.setImageDrawable(context.getResources().getDrawable(R.drawable.gdsc_cover_default));
			viewHolder.pb_pic.setVisibility(View.VISIBLE);
			viewHolder.pb_pic.setTag(tag_pb);
			
			// A non-null return is applied just below; images delivered later go through the
			// callback.
			Drawable cachedImage = AsyncImageLoader.getInstance().loadDrawable(picPath, new AsyncImageLoader.ImageCallback() {
		
				@Override
				public void imageLoaded(Drawable imageDrawable, String imageUrl) {
					// Looking up by tag instead of using viewHolder means that, if the row has
					// since been rebound to a different cover path, nothing matches and the stale
					// image is dropped.
					ImageView ivPicByTag = (ImageView) listView.findViewWithTag(tag_iv);
					if (ivPicByTag != null) {
						if (imageDrawable != null) {
							ivPicByTag.setImageDrawable(imageDrawable);
						}
						ProgressBar pbPicByTag = (ProgressBar) listView.findViewWithTag(tag_pb);
						// The bar is hidden even when no drawable came back, leaving the default
						// cover in place.
						pbPicByTag.setVisibility(View.INVISIBLE);
					}
				}
			});
			
			if (cachedImage != null) {
				viewHolder.iv_pic.setImageDrawable(cachedImage);
				viewHolder.pb_pic.setVisibility(View.INVISIBLE);
			}
			
			if (needOrdinal) {
				// For example, position 0 with title "X" shows "1. X".
				viewHolder.tv_title.setText(String.valueOf(position + 1) + ". " + bookInfo.getTitle());				
			} else {
				viewHolder.tv_title.setText(bookInfo.getTitle());
			}
			
			viewHolder.tv_author.setText(bookInfo.getAuthor());
			
			viewHolder.tv_description.setText(bookInfo.getDescription());
			
			// These resets undo the state a reused row may carry: hidden price, hidden actual
			// price, or struck-through original price (the mask clears only
			// STRIKE_THRU_TEXT_FLAG).
			viewHolder.tv_downloaded.setVisibility(View.GONE);
			viewHolder.ll_price.setVisibility(View.VISIBLE);
	        viewHolder.tv_actual_price.setVisibility(TextView.VISIBLE);
	        viewHolder.tv_original_price.setPaintFlags(viewHolder.tv_original_price.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
	        
	        // Library membership is checked by title alone.
	        if (MyBooksDatabase.Instance(context).checkLibrary(bookInfo.getTitle()))
			{
	        	viewHolder.ll_price.setVisibility(View.GONE);
				viewHolder.tv_downloaded.setVisibility(View.VISIBLE);
			}
	        else
	        {
	        	String originalPrice = bookInfo.getOriginalPrice();
				String actualPrice = bookInfo.getActualPrice();
				// Integer.parseInt throws NumberFormatException if either price string is empty or
				// not a whole number.
				GlobalValue.PriceInfo priceInfo = PriceUtil.getPriceInfo(Integer.parseInt(originalPrice), Integer.parseInt(actualPrice));
				
				// Any other kind falls to default and leaves the views as they were reset above.
				switch (priceInfo) {
				case FREE:
					viewHolder.tv_original_price.setTextColor(Color.rgb(0x00, 0x66, 0x66));
					viewHolder.tv_original_price.setText(context.getResources().getString(R.string.gdsc_free));
					// A free book shows only the free text in the original-price view.
					viewHolder.tv_actual_price.setVisibility(TextView.GONE);
					break;
					
				case NORMAL:
					viewHolder.tv_original_price.setTextColor(Color.rgb(0xfb, 0x30, 0x30));
					PriceUtil.setPrice(viewHolder.tv_original_price, 
							SymbolUtil.getCurrencySymbol(context, "CNY") + originalPrice, false);
					viewHolder.tv_actual_price.setVisibility(TextView.GONE);
					break;
					
				case LIMITED_FREE:
					viewHolder.tv_original_price.setTextColor(Color.rgb(0xaa, 0xaa, 0xaa));
					// The original price is passed with the true flag, as in CUT, while the
					// actual-price view carries the limited-free text.
					PriceUtil.setPrice(viewHolder.tv_original_price,
							SymbolUtil.getCurrencySymbol(context, "CNY") + originalPrice, true);
					viewHolder.tv_actual_price.setTextColor(Color.rgb(0x00, 0x99, 0x00));
					viewHolder.tv_actual_price.setText(context.getResources().getString(R.string.gdsc_limited_free));
					break;
					
				case CUT:
					viewHolder.tv_original_price.setTextColor(Color.rgb(0xaa, 0xaa, 0xaa));
					PriceUtil.setPrice(viewHolder.tv_original_price,
							SymbolUtil.getCurrencySymbol(context, "CNY") + originalPrice, true);
					viewHolder.tv_actual_price.setTextColor(Color.rgb(0xfb, 0x30, 0x30));
					// Only this kind shows both price views, each with its own currency-prefixed
					// amount.
					PriceUtil.setPrice(viewHolder.tv_actual_price, 
							SymbolUtil.getCurrencySymbol(context, "CNY") + actualPrice, false);
					break;
	
				default:
					break;
				}
	        }
		}
		
		return convertView;
	}
	
	/**
	 * Holds each row's child views, looked up once at inflation so rebinding skips findViewById;
	 * the price block and downloaded marker are plain Views because only their visibility changes.
	 */
	static class ViewHolder {
		private ImageView iv_pic;
		private ProgressBar pb_pic;
		private TextView tv_title;
		private TextView tv_author; 
		private TextView tv_description;
		
		private TextView tv_original_price;
		private TextView tv_actual_price;
		
		private View ll_price;
		private View tv_downloaded;
		
	    public ViewHolder(View baseView) {
	    	iv_pic = (ImageView) baseView.findViewById(R.id.gdsc_iv_recommendation_lv3_pic);
			pb_pic = (ProgressBar) baseView.findViewById(R.id.gdsc_pb_recommendation_lv3_pic);
			tv_title = (TextView) baseView.findViewById(R.id.gdsc_tv_recommendation_lv3_title);
			tv_author = (TextView) baseView.findViewById(R.id.gdsc_tv_recommendation_lv3_author);
			tv_description = (TextView) baseView.findViewById(R.id.gdsc_tv_recommendation_lv3_description);
			
			tv_original_price = (TextView) baseView.findViewById(R.id.gdsc_tv_original_price);
			tv_actual_price = (TextView) baseView.findViewById(R.id.gdsc_tv_actual_price);
			
			ll_price = baseView.findViewById(R.id.gdsc_ll_price_item);
			tv_downloaded = baseView.findViewById(R.id.gdsc_tv_downloaded_item);
	    }
	}
}
