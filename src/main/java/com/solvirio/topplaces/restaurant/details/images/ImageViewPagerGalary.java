/*
 * Full-screen gallery that pages through photos of a place. onCreate reads the photo references,
 * their attribution HTML and a title from the launching intent, then attaches a pager adapter. The
 * adapter loads each reference from the Places photo endpoint into a zoomable view. The adapter
 * reads the activity's arrays directly, so urls, urlsAttr and visitedUrls must be filled before
 * the pager asks for pages, and urlsAttr is indexed by the same positions as urls.
 */
package com.solvirio.topplaces.restaurant.details.images;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.solvirio.topplaces.R;
import com.solvirio.topplaces.Util.Utils;
import com.solvirio.topplaces.activity.AppBaseActivity;
import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.norbelor.lib.BannerPosition;
import com.norbelor.lib.NorbeLor;

import uk.co.senab.photoview.PhotoView;

public class ImageViewPagerGalary extends AppBaseActivity {

	/**
	 * Photo references from the "urls" extra; a page's image URL is API_URL followed by its entry.
	 */
	String[] urls;
	/**
	 * Attribution HTML for each photo, in the same order as urls, taken from the "urlsAttr" extra.
	 */
	String[] urlsAttr;
	/**
	 * Sized to urls.length in onCreate; each slot receives its reference once that page has been
	 * built.
	 */
	String[] visitedUrls;
	/**
	 * Built once when the class loads, from the key returned by Utils.getApiKey(); a page's photo
	 * reference is appended to the end.
	 */
	static final String API_URL = "https://maps.googleapis.com/maps/api/place/photo?maxwidth=800&sensor=true&key="+ Utils.getApiKey()+"&photoreference=";
	private String name;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.image_viewpager);
		Bundle extras = getIntent().getExtras();
		// Status bar colouring exists only from Lollipop on, so older devices keep the default
		// bar.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.transparent_bb));
		}
		// Without extras the activity shows an error toast and finishes; with extras but no "urls"
		// array it finishes without a toast.
		if (extras != null) {
			urls = extras.getStringArray("urls");
			if(urls == null){
				this.finish();
			}else{
				name = extras.getString("name");
				urlsAttr = extras.getStringArray("urlsAttr");
				visitedUrls = new String[urls.length];
			}
		}else{
			Utils.makeToastLongSerious(this, getString(R.string.oops_please_try_again_later));
			this.finish();
		}


		HackyViewPager pager = (HackyViewPager)findViewById(R.id.view_pager);
		// The adapter reads urls, urlsAttr and visitedUrls from this activity, so they are
		// assigned above before it is attached.
		pager.setAdapter(new ImagePagerAdapter());
		AQUtility.setDebug(true);
		
		setTitle(name);

		Utils.isOnline(this, true);

	}

	@Override
	protected void onBannersEnabled() {
		NorbeLor.placeBanner(ImageViewPagerGalary.this,"5",BannerPosition.BOTTOM);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}





	private class ImagePagerAdapter extends PagerAdapter {



		private int[] mImages = {};
		/**
		 * One AQuery bound to the activity serves both image loading and the attribution text
		 * view.
		 */
		AQuery aq = new AQuery(ImageViewPagerGalary.this);

		public ImagePagerAdapter() {
			AQUtility.setDebug(true);
		}

		@Override
		public int getCount() {
			
			// When no references were received, getCount also ends the activity and reports zero
			// pages.
			if(urls == null){
				finish();
				return 0;
			}
				
			return urls.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the PhotoView itself as the page key, so an identity
			// comparison is enough.
			return view == ((PhotoView) object);

		}

		@SuppressLint("NewApi")
		@Override
		public Object instantiateItem(ViewGroup container, int position) {


			// Only position 0 is linked to the R.id.progress view, so that view tracks the first
			// photo's download.
			PhotoView photoView = new PhotoView(ImageViewPagerGalary.this);
			((AQuery)aq.id(photoView)
			.progress(position==0 ? R.id.progress: 0))
			.image(API_URL+urls[position]);

			visitedUrls[position] = urls[position]; 

			// Now just add PhotoView to ViewPager and return it
			((HackyViewPager) container).addView(photoView, 0);


			return photoView;


		}

		/** Shows the attribution of the page in view; neighbours are built too, but not shown. */
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			aq.id(R.id.tvAttr).getTextView().setMovementMethod(LinkMovementMethod.getInstance());
			// Quotes, square brackets and backslashes are stripped before parsing, so an entry
			// like ["<b>Photo<\/b>"] becomes <b>Photo</b>; the movement method set just before
			// makes its links clickable.
			aq.id(R.id.tvAttr).text(Html.fromHtml(urlsAttr[position]
					.replaceAll("\"", "")
					.replaceAll("\\[", "")
					.replaceAll("\\]", "")
					.replaceAll("\\\\", "")
					));
		}

		/**
		 * Removes exactly the PhotoView that instantiateItem returned for that position.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((HackyViewPager) container).removeView((PhotoView) object);
		}

	}




}
