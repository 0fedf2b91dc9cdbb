/*
 * Searches a restaurant's website for menu links and offers them in a dialog. getMenuUrl starts a
 * background task that fetches the home page and picks the link most likely to lead to a menu. The
 * task then fetches that page for PDF links and builds entries of the form label#@#url; if any
 * exist, the menu button is enabled and its click opens showLinksDialog. Choosing an entry opens
 * web pages in the browser and downloads PDFs for a PDF viewer, falling back to the browser. The
 * website, the parsed home-page document and any email found are kept on the instance between
 * calls.
 */
package com.solvirio.topplaces.restaurant.details.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.solvirio.topplaces.R;
import com.solvirio.topplaces.Util.Utils;
import com.solvirio.topplaces.log.SmartLog;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MenuFetcher {

	/**
	 * Set from the requested site before its HTML is fetched, so getEmail can compare addresses
	 * against its host.
	 */
	private URL website;
	/**
	 * Home-page document, parsed on the first parseIndexForMenuPage call and reused by later calls
	 * on this instance.
	 */
	private Document doc;
	RelativeLayout menuButtonLl;
	private final ImageView bnMenu;
	private final ProgressBar menuProgressBar;
	private final String placeId;
	private final String placeName;
	/**
	 * First address found that contains the site's host; once it is set, getEmail stops searching.
	 */
	private String email;
	/**
	 * Lower-case words matched as substrings of link URLs and texts, so "/speisekarte.html" or
	 * "Our Menu" counts as a menu link.
	 */
	String[] menuWords = {"menu","menú","speisekarte","cardápio","menü","menù","carta"};
	private final Context context;

	public MenuFetcher(Context context, RelativeLayout menuButtonLl, ImageView bnMenu,ProgressBar menuProgressBar,String placeId, String placeName) {
		this.context = context;
		this.menuButtonLl = menuButtonLl;
		this.bnMenu = bnMenu;
		this.menuProgressBar = menuProgressBar;
		this.placeId = placeId;
		this.placeName = placeName;
	}

	/**
	 * Builds the entry list for one site. For example, a home page linking "Menu" to /menu, where
	 * /menu holds lunch.pdf and dinner.pdf, yields the /menu page entry first and then the two PDF
	 * entries. Returns null when the home page can't be fetched or nothing is found.
	 */
	private List<String> getMenuPageUrl(String _url){
		String html = null;
		try {
			website = new URL(_url);


		} catch (MalformedURLException e1) {
			SmartLog.e("MenuFetcher", e1);
		}

		html = getHtml(_url);
		String url = null;
		List<String> foodMenuList = null;
		List<String> foodMenuListGoogle = null;

		if( html == null || html.isEmpty())
			return null;

		url = parseIndexForMenuPage(html,_url);

		if(url != null && !url.isEmpty()){

			// get menu links
			try {
				// A failure while scanning the menu page is treated as finding no PDFs, so the
				// page itself can still be offered below.
				foodMenuList = getMenuPDFs(url);
			} catch (Exception e) {
				foodMenuList = null;
			}

		}

		// Returns the list it was given, after logging a warning.
		foodMenuListGoogle =  getMenuFromGoogle(_url, foodMenuList);

		if(url!=null && !url.isEmpty()){

			if(foodMenuListGoogle==null)
				foodMenuListGoogle = new ArrayList<String>();

			// A menu URL ending in .pdf can come only from the keyword pass, and such a URL is not
			// offered as a web page.
			if(!url.toLowerCase().endsWith(".pdf"))
				foodMenuListGoogle.add(0,this.context.getString(R.string.menu_page)+"#@#"+url);
		}

		// An empty list becomes null, which the background task treats as nothing found.
		if(foodMenuListGoogle != null && foodMenuListGoogle.isEmpty()) {
			return null;
		}


		return foodMenuListGoogle;
	}

	/**
	 * Picks one candidate menu URL from the home page in three passes, and the earliest match
	 * wins. First it looks for a non-PDF link with a menu word in its URL or text. Failing that,
	 * it returns the page URL itself if the page links a PDF whose URL holds a menu word.
	 * Otherwise it takes a link whose URL or text contains food, restaurant or cuisine.
	 */
	private String parseIndexForMenuPage(String html, String url) {
		Elements linksAll;
		String[] arr = null;

		if(html == null || html.isEmpty())
			return null;

		if(doc==null){
			try {
				doc = Jsoup.parse(html);
			} catch (OutOfMemoryError e) {
				SmartLog.e("MenuFetcher", e);
				return null;
			} catch(Exception e){
				SmartLog.e("MenuFetcher", e);
			}
			// The base URI lets absUrl resolve relative hrefs such as "menu.html" against the page
			// URL.
			doc.setBaseUri(url);
		}
		// Any element with an href counts, not only anchors, except script and link tags.
		linksAll = doc.select("*:not(script):not(link)[href]");
		for (Element element : linksAll) {
			String attr = element.absUrl("href");
			String text = element.text();
			
			// A menu PDF is left to the second pass, which returns this page instead.
			if(attr==null || attr.isEmpty() || attr.toLowerCase().endsWith(".pdf"))
				continue;
			
			if(containsWordMenu(attr,text)){
				return attr;
			}

			if(text != null && !attr.toLowerCase().trim().equals(url.toLowerCase().trim()+"#")){
				if(containsWordMenu(attr,text))
					return attr;
			}
		}

		// Returning the home page makes getMenuPDFs scan it, and the menu PDF will be listed
		// there.
		for(Element link: linksAll) {

			if(link != null && link.hasAttr("href")) {
				String linkHref = link.absUrl("href");

				if(linkHref.isEmpty())
					continue;

				if(containsWordMenu(linkHref) & link.absUrl("href").toLowerCase().endsWith(".pdf")){
					return url;
				}
			}
		}

		long init = System.currentTimeMillis();
		String keywordsArray = "food,restaurant,cuisine";
		arr = keywordsArray.split(",");

		// Matching runs in link order first, then keyword order; an empty URL is skipped for every
		// keyword.
		for(Element a : linksAll) {
			String attr = a.absUrl("href");
			String text = a.text();
			for (int i = 0;  i < arr.length; i++) {
				if(attr==null || attr.isEmpty())
					continue;

				if(attr.toLowerCase().contains(arr[i])){
					return attr;
				}else if(text != null && attr != null && text.toLowerCase().contains(arr[i])){
					return attr;
				}
			}
		}

		return null;
	}



	/** returns true if any of the given strings
	 * contains one of the menu words */
	private boolean containsWordMenu( String ...args) {

		// Any exception, such as one from a null argument, ends the whole check and yields false,
		// even if later arguments would match.
		try {
			for (int i = 0;  i < args.length; i++) {
				String str = args[i].trim().toLowerCase();

				for(int j = 0; j < menuWords.length; j++){
					if(str.contains(menuWords[j]))
						return true;
				}
			}
			
		} catch (Exception e) {
			SmartLog.e("MenuFetcher", e);
		}

		return false;
	}

	/**
	 * Lists the PDFs linked from one page as label#@#url entries. Anchors whose href ends in .pdf
	 * use their text as the label; img tags whose src ends in .pdf have no text, so their label is
	 * empty. The suffix check is case-sensitive. Returns an empty list when there are none, and
	 * null when the page can't be fetched or parsed.
	 */
	private List<String> getMenuPDFs(String url){
		List<String> pdfList = new ArrayList<String>();
		String html = null;
		// Local document, separate from the cached home-page field.
		Document doc = null;
		Elements links;
		Elements imageLinks;

		html = getHtml(url);
		if(html==null || html.isEmpty())
			return null;

		long init = System.currentTimeMillis();

		try {
			doc = Jsoup.parse(html);
		} catch (OutOfMemoryError e) {
			SmartLog.e("MenuFetcher", e);
			return null;
		} catch(Exception e){
			SmartLog.e("MenuFetcher", e);
		}

		doc.setBaseUri(url);
		links = doc.select("a");
		imageLinks = doc.select("img");

		for (Element element : links) {
			String link = element.absUrl("href");
			if(link != null && link.endsWith(".pdf"))
				pdfList.add(element.text()+"#@#"+link);
		}

		for (Element element : imageLinks) {
			String link = element.absUrl("src");
			if(link != null && link.endsWith(".pdf"))
				pdfList.add(element.text()+"#@#"+link);
		}

		return pdfList;
	}


	/**
	 * Turns label#@#url entries into dialog rows. Each URL appears once, and rows whose label
	 * mentions terms, conditions, policy or privacy are dropped. Every remaining label is cleaned
	 * and suffixed with its type before being title-cased.
	 */
	public void showLinksDialog(final List<String> links) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Despite its name, this holds the URLs already shown and is used only to skip duplicates.
		List<String> nameList = new ArrayList<String>();
		// urls in the same order as the adapter items
		final List<String> itemUrls = new ArrayList<String>();
		MenuListAdapter adapter = new MenuListAdapter(context, R.layout.menu_list_row);


		// Numbers only the fallback labels below, so it advances only when one of them is used.
		int count = 1; 

		for(int i = 0; i < links.size(); i++){
			try {

				// An entry without #@# throws here and is logged and skipped, while the rest are
				// still listed.
				String name = links.get(i).split("#@#")[0].trim();
				String url = links.get(i).split("#@#")[1].trim() ;

				if(nameList.contains(url))
					continue;

				if(name.toLowerCase().contains("terms") || 
						name.toLowerCase().contains("conditions") || 
						name.toLowerCase().contains("policy")|| 
						name.toLowerCase().contains("privacy")) {
					continue;
				}

				nameList.add(url);

				if(name == null || name.isEmpty()) {
					try {
						String nameLink = links.get(i).split("#@#")[1];
						// An empty label is taken from the file name, so /files/lunch_menu-2.pdf
						// gives "lunch menu 2".
						String processedName = nameLink.split("/")[nameLink.split("/").length -1 ].replaceAll("-", " ")
								.replaceAll("_", " ")
								.replace(".pdf", "")
								.toLowerCase();

						name = processedName;

					} catch (Exception e) {
						SmartLog.e("MenuFetcher", e);
						name = context.getString(R.string.menu)+ " "+(i+1);
					}
				}

				// fromHtml decodes entities such as &amp;, and URLDecoder turns %20 and + into
				// spaces.
				String preProcessed = "" + Html.fromHtml(""+name).toString() ;
				String parsed;
				try {
					parsed = URLDecoder.decode(preProcessed);
				} catch (IllegalArgumentException e) {
					// A "%" that starts no escape is kept as text.
					parsed = preProcessed;
				}
				// Removes download phrasing: "Download Lunch Menu (PDF)" becomes " lunch menu ()",
				// and then " lunch menu " once the empty brackets are removed.
				parsed = parsed.toLowerCase().replaceAll("click here", "")
						.replaceAll("to download", "")
						.replaceAll("here", "")
						.replaceAll("download", "")
						.replaceAll("print", "")
						.replaceAll("pdf version", "")
						.replaceAll("(pdf)", "")
						.replaceAll("pdf", "")
						.replaceAll("\\(\\)", "");

				parsed = removeStartingCharacters(parsed);
				String capitalized = Utils.toCamelCase(parsed);
				
				if(url.endsWith(".pdf")){
					name = capitalized + " - PDF";
				}else{
					name = capitalized + " - "+this.context.getString(R.string.webpage);
				}
				// Pads every "menu" with spaces and collapses one round of double spaces, so
				// "lunchmenu - pdf" becomes "lunch menu - pdf".
				name = name.toLowerCase().replaceAll("menu", " menu ").replaceAll("  ", " ").replace(" .", "").trim();
				
				
				// Labels left with at most two characters get a numbered fallback. For example, a
				// PDF whose label cleaned to nothing ends here as "- pdf", which leaves "", so it
				// becomes the menu string followed by 1 and " - pdf".
				if(name.replace("- pdf", "").length()<=2){
					name = this.context.getString(R.string.menu)+" "+count+(url.endsWith(".pdf") ? " - pdf": "");
					count++;
				}
				
				
				name = Utils.toCamelCase(name);


				// itemUrls and the adapter grow together, so a clicked row's position indexes its
				// URL.
				itemUrls.add(url);
				adapter.add(name);


			} catch (Exception e) {
				SmartLog.e("MenuFetcher", e);
			}

		}

		builder
		.setAdapter(adapter,
				new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface di, final int position) {

				final String url = itemUrls.get(position);

				// PDFs are downloaded and handed to a viewer, and the dialog is dismissed even if
				// that fails.
				if(url.endsWith(".pdf")) {
					try { 
						loadDocInReader(url);

					} catch (Exception e) {
						SmartLog.e("MenuFetcher", e);
					}finally{
						try{
							if(di != null)
								di.dismiss();
						}catch(Exception e){
							SmartLog.e("MenuFetcher", e);
						}
					}
				}else{
					Utils.openWebsite(context,url);
				}
			}


		});

		builder.show();

	}

	/**
	 * Drops leading non-letters, so "2. lunch" becomes "lunch"; a string with no letters becomes
	 * empty.
	 */
	private String removeStartingCharacters(String parsed) {
		return parsed.replaceFirst("^[^a-zA-Z]+","");
	}

	/**
	 * Downloads the file with a progress dialog, then opens it in any app that handles
	 * application/pdf. With no such app, the install prompt is shown. If the download returns no
	 * file or opening fails, the URL opens in the browser with a toast. The context must be an
	 * Activity.
	 */
	private void loadDocInReader(final String url){
		AQuery aq = new AQuery(context);

		ProgressDialog pd = new ProgressDialog(context);
		pd.setMessage(context.getString(R.string.loading_menu)+"...");
		aq = (AQuery) aq.progress(pd);

		aq.ajax(url, File.class, new AjaxCallback<File>(){

			public void callback(String url, File object, AjaxStatus status) {
				if(object != null){
					try {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						Uri uri = Uri.fromFile(object);
						intent.setDataAndType(uri, "application/pdf");
						PackageManager pm = context.getPackageManager();
						List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
						// Asking the package manager first means a missing viewer leads to the
						// install prompt rather than an exception.
						if(list != null && list.size() > 0){
							((Activity)context).startActivity(intent);
							Utils.sendEventToGa(context, "user_event", "opened_menu", "pdf", null);
						}else{
							showInstallPDFDialog(url);
						}
					} catch (ActivityNotFoundException e) {
						SmartLog.e(e);
						showInstallPDFDialog(url);
						Utils.sendEventToGa(context, "user_event", "opened_menu", "browser", null);
					}catch (Exception e) {
						Utils.sendEventToGa(context, "user_event", "opened_menu", "browser", null);
						Utils.openWebsite(context,url);
						Utils.makeToast(context, context.getString(R.string.could_not_load_menu));
						SmartLog.e("MenuFetcher", e);
					}
				}else{
					Utils.makeToast(context, context.getString(R.string.could_not_load_menu));
					Utils.sendEventToGa(context, "user_event", "opened_menu", "browser", null);
					Utils.openWebsite(context,url);
				}
			}
		});




	}


	/**
	 * Offers a store page for a PDF reader app, or on cancel opens the menu URL in the browser.
	 */
	private void showInstallPDFDialog(final String url){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.pdf_file);
		builder.setMessage(context.getString(R.string.pdf_app_was_not_found));
		builder.setPositiveButton(context.getString(R.string.install), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.adobe.reader"));
				((Activity)context).startActivity(intent);
			}
		});
		builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				Utils.openWebsite(context, url);
				try{
					if(dialog!=null)
						dialog.dismiss();
				}catch(Exception e){
					SmartLog.e("MenuFetcher", e);
				}
			}
		});
		builder.show();
	}

	/**
	 * Searches the given website for menu links in the background
	 * and enables the menu button if any were found.
	 */
	public void getMenuUrl(String url){
		if( TextUtils.isEmpty(url))
			return;

		menuFetchedTask menuFetchedTask = new menuFetchedTask();
		// On Honeycomb and later, plain execute runs tasks one at a time, so the thread pool lets
		// this search run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			menuFetchedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		}else{
			menuFetchedTask.execute(url);
		}
	
	}

	/**
	 * Does the network search off the main thread and posts each view change through
	 * runOnUiThread, which requires the context to be an Activity. When no entries are found, the
	 * button is left untouched.
	 */
	private class menuFetchedTask extends AsyncTask<String, Void, Void> {


		@Override
		protected Void doInBackground(String... params) {

			((Activity)MenuFetcher.this.context).runOnUiThread(new Runnable() {
				public void run() {
					MenuFetcher.this.menuProgressBar.setVisibility(View.VISIBLE);
				}
			});


			// Blocks while the pages are fetched; the result is kept for the click listener set
			// below.
			this.urls = MenuFetcher.this.getMenuPageUrl(params[0]);


			((Activity)MenuFetcher.this.context).runOnUiThread(new Runnable() {
				public void run() {
					MenuFetcher.this.menuProgressBar.setVisibility(View.GONE);
				}
			});


			if(urls != null){
				((Activity)MenuFetcher.this.context).runOnUiThread(new Runnable() {
					public void run() {
						MenuFetcher.this.menuButtonLl.setEnabled(true);
						MenuFetcher.this.menuButtonLl.setAlpha(1f);

						MenuFetcher.this.menuButtonLl.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {
								showLinksDialog(urls);
							}
						});
					}
				});
			}

			return null;
		}

		private List<String> urls;

	}

	/**
	 * Fetches a page synchronously, blocking the calling thread, with a file cache valid for 24
	 * hours and no memory cache. Each non-empty page is also scanned for a contact email. Callers
	 * treat a null or empty result as failure.
	 */
	private String getHtml(String url) {
		StringBuilder sBuilder = new StringBuilder();
		
		AjaxCallback<String> cb = new AjaxCallback<String>();
		cb.fileCache(true).memCache(false).expire(24 * DateUtils.HOUR_IN_MILLIS).url(url).type(String.class);
		new AQuery(context).sync(cb);
        
		String html = cb.getResult();
		if(html!=null && !html.isEmpty()){
			getEmail(html);
		}
		return html;
	}

	private void getEmail(String html) {
		
		if(email!=null)
			return;
		
		Pattern p = Pattern.compile("[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+");
		Matcher m = p.matcher(html);
		while (m.find()) {
			String email = m.group();
			if(website != null && email != null && email.contains(website.getHost().replaceAll("www.", ""))){
				this.email = email;
				break;
			}
		}
	}



	/**
	 * Returns foodMenuList unchanged after logging that the web search service is gone; no search
	 * takes place.
	 */
	private List<String> getMenuFromGoogle(String url, List<String> foodMenuList) {

		String str = "The Google Web Search API is no longer available. Please migrate to the Google Custom Search API";
		SmartLog.w("MenuFetcher", "getMenuFromGoogle:  "+str);

		return foodMenuList;


	}

}
