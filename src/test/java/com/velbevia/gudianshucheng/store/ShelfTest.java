/*
 * Robolectric tests of the bookshelf tab in StoreActivity. Each test first stores books with
 * book(), which writes an epub file and a cover under external storage and inserts the record into
 * MyBooksDatabase. Then start() builds the activity, switches to the fifth tab and keeps the
 * ShelfFragment found under the tag 书架 in the shared fields controller, activity and shelf.
 * Helpers click views or list rows and then call idle(), so the work waiting on the main looper
 * finishes before rows, labels, dialogs, started intents or files are checked. Host.prepare() runs
 * before every test.
 */
package com.velbevia.gudianshucheng.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velbevia.gudianshucheng.store.activity.MyAccountActivity;
import com.velbevia.gudianshucheng.store.activity.StoreActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.android.fbreader.library.MyBooksDatabase;
import org.geometerplus.android.fbreader.library.ShelfFragment;
import org.geometerplus.android.fbreader.library.ShelfSearchResultFragment;
import org.geometerplus.android.util.Constant;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The bookshelf tab of StoreActivity, with books recorded as a download records them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h2000dp")
public class ShelfTest {
	/**
	 * These are shared by the helpers. start() sets all three, while the first test sets them
	 * inline; search() and the lifecycle steps reuse controller.
	 */
	private ActivityController<? extends StoreActivity> controller;
	private StoreActivity activity;
	private ShelfFragment shelf;

	/** Asks nothing of the search service; notes that the host was asked to search. */
	public static class SearchingStore extends StoreActivity {
		/**
		 * This starts false and becomes true once onSearchRequested runs. It shows that the
		 * shelf's search button asked the host to search, without calling the real search
		 * handling.
		 */
		boolean searchRequested;

		@Override
		public boolean onSearchRequested() {
			return searchRequested = true;
		}
	}

	/**
	 * Host.prepare() runs before each test, the same first step StoreActivityTest and
	 * StoreLauncher take before building StoreActivity.
	 */
	@Before
	public void setUp() {
		Host.prepare();
	}

	/**
	 * The path is appended to the external storage root as text, so it must bring its own leading
	 * separator. Parent folders are made so callers can create or copy into the file, but the file
	 * itself is not created.
	 */
	private static File file(String path) {
		File f = new File(Environment.getExternalStorageDirectory() + path);
		f.getParentFile().mkdirs();
		return f;
	}

	/** Records a book (a compilation's book when parent > 0) with its epub file and cover. */
	private static long book(String title, String author, long parent) throws Exception {
		// The cover is a copy of the app's default cover drawable. Files.copy throws if the target
		// exists, and createNewFile returning false fails the assert, so a title can be recorded
		// only once per test.
		File cover = file(Constant.COVER_PATH + title + ".jpg");
		Files.copy(Paths.get("src/main/res/drawable/gdsc_cover_default.png"), cover.toPath());
		assertTrue(file(Constant.LOCAL_BOOK_PATH + title + ".epub").createNewFile());
		MyBooksDatabase db = MyBooksDatabase.Instance(RuntimeEnvironment.getApplication());
		// This returns the new record's id. A compilation's id is later passed back as parent,
		// narrowed to int; for example, book("论语集注", "朱熹", id) files that book under 四书合集.
		return parent > 0 ? db.insertSubBookInfo(title, author, cover.getPath(), (int) parent)
				: db.insertBookInfo(title, author, cover.getPath());
	}

	/**
	 * This runs the tasks waiting on the main looper, so clicks, broadcasts and fragment changes
	 * take effect before the next assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void start(Class<? extends StoreActivity> cls) {
		controller = Robolectric.buildActivity(cls).setup();
		activity = controller.get();
		((FragmentTabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(4);
		// This lets the switch to tab index 4, the fifth tab labelled 书架, finish, so the fragment
		// looked up by that tag below is attached.
		idle();
		shelf = (ShelfFragment) activity.getSupportFragmentManager().findFragmentByTag("书架");
	}

	private void click(int id) {
		shelf.getView().findViewById(id).performClick();
		idle();
	}

	private View row(int i) {
		// getChildAt counts laid-out child views, not adapter items. The tall screen from @Config
		// leaves room for all the rows these tests create.
		return shelf.getListView().getChildAt(i);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static boolean shown(View v, int id) {
		return v.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void assertCover(View v, int id) {
		// This passes only when the image holds a BitmapDrawable 60 pixels wide; any other
		// drawable fails the cast.
		assertEquals(60, ((BitmapDrawable) ((ImageView) v.findViewById(id)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void shelfShowsBooksNewestFirstInGridOrList() throws Exception {
		book("论语", "孔子弟子", 0);
		book("孟子", "孟轲", 0);
		// The activity is built inline rather than with start(), so the shelf tab's indicator can
		// be checked before that tab is opened.
		controller = Robolectric.buildActivity(StoreActivity.class).setup();
		activity = controller.get();
		activity.sendBroadcast(new Intent(Constant.ACTION_DOWNLOAD_SUCCESS)); // as a download does
		idle();
		FragmentTabHost tabHost = (FragmentTabHost) activity.findViewById(android.R.id.tabhost);
		View sign = shadowOf(shadowOf(tabHost).getSpecByTag("书架")).getIndicatorAsView()
				.findViewById(R.id.gdsc_fl_sign_tab_item);
		// The broadcast shows the sign on the shelf tab's indicator, and opening that tab below
		// hides it again.
		assertEquals(View.VISIBLE, sign.getVisibility());
		tabHost.setCurrentTab(4);
		idle();
		assertEquals(View.GONE, sign.getVisibility());
		shelf = (ShelfFragment) activity.getSupportFragmentManager().findFragmentByTag("书架");

		// Grid is the default layout, shown by the layout box being checked.
		assertTrue(((CheckBox) shelf.getView().findViewById(R.id.btn_library_jiugongge)).isChecked());
		// In the grid, two books fill one row of three slots, newest first: slot 1 holds 孟子, slot
		// 2 holds 论语, and slot 3 is hidden.
		assertEquals(1, shelf.getListView().getChildCount());
		assertEquals("孟子", text(row(0), R.id.main_lastreader_item01_title));
		assertEquals("论语", text(row(0), R.id.main_lastreader_item02_title));
		assertCover(row(0), R.id.main_lastreader_item01_pic);
		assertFalse(shown(row(0), R.id.main_lastreader_item03_content));

		// Unchecking switches to a list with one row per book, where the author shows in the
		// childrenlist field; a second click brings the grid back.
		click(R.id.btn_library_jiugongge);
		assertEquals(2, shelf.getListView().getChildCount());
		assertEquals("孟子", text(row(0), R.id.library_tree_item_name));
		assertEquals("孟轲", text(row(0), R.id.library_tree_item_childrenlist));
		assertEquals("论语", text(row(1), R.id.library_tree_item_name));
		assertCover(row(1), R.id.library_tree_item_icon);

		click(R.id.btn_library_jiugongge);
		assertEquals(1, shelf.getListView().getChildCount());
		assertEquals("孟子", text(row(0), R.id.main_lastreader_item01_title));
	}

	@Test
	public void tapOpensBookInReaderAndMarksIt() throws Exception {
		book("论语", "孔子弟子", 0);
		book("孟子", "孟轲", 0);
		start(StoreActivity.class);
		// Slot 2 of the first row holds 论语, the older of the two books.
		row(0).findViewById(R.id.main_lastreader_item02_pic).performClick();
		// The tap starts FBReader with the epub's full path under external storage in the BookPath
		// extra.
		Intent reader = shadowOf(activity).getNextStartedActivity();
		assertEquals(FBReader.class.getName(), reader.getComponent().getClassName());
		assertEquals(Environment.getExternalStorageDirectory() + "/GuDianShuCheng/Books/论语.epub",
				reader.getStringExtra("BookPath"));
		// The activity goes through leaving and returning to the store. Afterwards the mark sits
		// only on the opened book's slot, slot 2.
		controller.pause().stop().restart().start().resume();
		idle();
		assertTrue(shown(row(0), R.id.main_lastreader_item02_mark));
		assertFalse(shown(row(0), R.id.main_lastreader_item01_mark));
	}

	private void select(int row, int slot) {
		row(row).findViewById(slot).performClick();
		idle();
	}

	/**
	 * The delete button's label carries the number of selected books and, as the asserts show,
	 * reads empty when none is selected.
	 */
	private String deleteCount() {
		return text(shelf.getView(), R.id.btn_library_delete);
	}

	@Test
	public void editSelectsAndDeletesBooks() throws Exception {
		book("论语", "孔子弟子", 0);
		book("孟子", "孟轲", 0);
		book("大学", "曾参", 0);
		start(StoreActivity.class);
		click(R.id.btn_library_edit);
		assertTrue(shown(shelf.getView(), R.id.rl_library_edit));
		assertFalse(shown(shelf.getView(), R.id.rl_library_default));
		// Newest first, the row reads 大学, 孟子, 论语. Tapping slot 1 selects 大学 and shows its select
		// mark.
		select(0, R.id.main_lastreader_item01_pic);
		assertTrue(shown(row(0), R.id.main_lastreader_item01_select));
		assertEquals("1", deleteCount());
		// Slot 3 is 论语, which raises the count to 2; tapping 大学 again deselects it and the count
		// falls back to 1.
		select(0, R.id.main_lastreader_item03_pic);
		assertEquals("2", deleteCount());
		select(0, R.id.main_lastreader_item01_pic);
		assertEquals("1", deleteCount());
		assertFalse(shown(row(0), R.id.main_lastreader_item01_select));

		// Select all picks all three books and turns its own label into 取消. A second tap clears
		// every selection and leaves the count label empty.
		click(R.id.btn_library_select_all);
		assertEquals("3", deleteCount());
		assertEquals("取消", text(shelf.getView(), R.id.btn_library_select_all));
		click(R.id.btn_library_select_all);
		assertEquals("", deleteCount());
		assertFalse(shown(row(0), R.id.main_lastreader_item03_select));

		select(0, R.id.main_lastreader_item01_pic); // 大学
		// Deleting one book asks in a dialog titled with that book's name. Confirming removes its
		// epub and cover, shifts 孟子 into slot 1 and clears the selection.
		click(R.id.btn_library_delete);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("大学", ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
		assertEquals("确定要删除这本书吗？", shadowOf(dialog).getMessage().toString());
		assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(file(Constant.LOCAL_BOOK_PATH + "大学.epub").exists());
		assertFalse(file(Constant.COVER_PATH + "大学.jpg").exists());
		assertEquals("孟子", text(row(0), R.id.main_lastreader_item01_title));
		assertFalse(shown(row(0), R.id.main_lastreader_item01_select));
		assertEquals("", deleteCount());

		// With several books selected, the dialog title is the general 删除确认. Confirming empties
		// the list, the files and the database, and then complete brings back the default toolbar.
		click(R.id.btn_library_select_all);
		click(R.id.btn_library_delete);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("删除确认", ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, shelf.getListView().getChildCount());
		assertFalse(file(Constant.LOCAL_BOOK_PATH + "论语.epub").exists());
		assertEquals("", deleteCount());
		assertTrue(MyBooksDatabase.Instance().isLibraryEmpty());
		click(R.id.btn_library_complete);
		assertTrue(shown(shelf.getView(), R.id.rl_library_default));
	}

	/**
	 * This delivers an ACTION_SEARCH intent to the running activity and returns the fragment then
	 * held in the tab content container. The cast fails if a fragment of another type is there.
	 */
	private ShelfSearchResultFragment search(String query) {
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
		idle();
		return (ShelfSearchResultFragment) activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	private static String title(ShelfSearchResultFragment f, int i) {
		return text(f.getListView().getChildAt(i), R.id.library_tree_item_name);
	}

	private static void tap(ShelfSearchResultFragment f, int i) {
		ListView lv = f.getListView();
		lv.performItemClick(lv.getChildAt(i), i, lv.getItemIdAtPosition(i));
		idle();
	}

	@Test
	public void searchFindsBooksAndCompilationBooks() throws Exception {
		book("论语", "孔子弟子", 0);
		// 四书合集 is a compilation: its id becomes the parent of the two commentary books below.
		long id = book("四书合集", "朱熹", 0);
		book("论语集注", "朱熹", id);
		book("孟子集注", "朱熹", id);
		book("史记", "司马迁", 0);
		start(SearchingStore.class);
		click(R.id.ibtn_library_search);
		assertTrue(((SearchingStore) activity).searchRequested);

		// Searching 论语 finds the book 论语 and the compilation's 论语集注, but not the compilation
		// itself. The query is shown as the result title.
		ShelfSearchResultFragment result = search("论语");
		assertEquals("论语", text(result.getView(), R.id.tv_shelf_search_result_title));
		assertEquals(2, result.getListView().getChildCount());
		assertEquals("论语", title(result, 0));
		assertEquals("论语集注", title(result, 1));
		// Opening a compilation's book sends its path to the reader. It also saves the compilation
		// and book titles joined by an underscore as SelectedBookName in the config preferences.
		tap(result, 1);
		Intent reader = shadowOf(activity).getNextStartedActivity();
		assertEquals(Environment.getExternalStorageDirectory() + "/GuDianShuCheng/Books/论语集注.epub",
				reader.getStringExtra("BookPath"));
		assertEquals("四书合集_论语集注", activity.getSharedPreferences("config", Context.MODE_PRIVATE).getString("SelectedBookName", null));
		// The back button of the result view removes the fragment, leaving the tab container
		// empty.
		result.getView().findViewById(R.id.ibtn_back).performClick();
		idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) == null);

		// An author search matches the compilation and both its books, with the compilation first.
		// Tapping it opens a new result list of its books, and Back returns to the same earlier
		// result fragment instance.
		result = search("朱熹");
		assertEquals(3, result.getListView().getChildCount());
		assertEquals("四书合集", title(result, 0));
		tap(result, 0);
		ShelfSearchResultFragment compilation = (ShelfSearchResultFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.realtabcontent);
		assertEquals("四书合集", text(compilation.getView(), R.id.tv_shelf_search_result_title));
		assertEquals(2, compilation.getListView().getChildCount());
		assertEquals("论语集注", title(compilation, 0));
		assertEquals("孟子集注", title(compilation, 1));
		activity.onBackPressed();
		idle();
		assertTrue(result == activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent));
	}

	@Test
	public void searchResultOutlivesARecreatedStore() throws Exception {
		book("论语", "孔子弟子", 0);
		start(StoreActivity.class);
		search("论语");
		// Recreating the activity while a search result is shown, then tearing it down, must
		// finish without an exception; the test asserts nothing else.
		controller.recreate();
		idle();
		controller.pause().stop().destroy();
	}

	@Test
	public void myAccountButtonOpensMyAccount() {
		start(StoreActivity.class);
		click(R.id.ibtn_library_myaccount);
		assertEquals(MyAccountActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void gridPutsThreeBooksInARow() throws Exception {
		for (int i = 1; i <= 7; i++) {
			book("书" + i, "作者", 0);
		}
		start(StoreActivity.class);
		// Seven books at three per row give 3 rows: 书7 书6 书5, then 书4 书3 书2, then 书1 alone with
		// slots 2 and 3 hidden.
		assertEquals(3, shelf.getListView().getChildCount());
		assertEquals("书4", text(row(1), R.id.main_lastreader_item01_title));
		assertEquals("书2", text(row(1), R.id.main_lastreader_item03_title));
		assertEquals("书1", text(row(2), R.id.main_lastreader_item01_title));
		assertFalse(shown(row(2), R.id.main_lastreader_item02_content));
		assertFalse(shown(row(2), R.id.main_lastreader_item03_content));
	}

	@Test
	public void selectionHoldsAcrossGridAndList() throws Exception {
		book("论语", "孔子弟子", 0);
		book("孟子", "孟轲", 0);
		book("大学", "曾参", 0);
		start(StoreActivity.class);
		click(R.id.btn_library_edit);
		select(0, R.id.main_lastreader_item02_pic); // 孟子
		// The selection survives the switch to the list, where rows run 大学, 孟子, 论语, so only row 1
		// is checked.
		click(R.id.btn_library_jiugongge);
		assertTrue(((CheckBox) row(1).findViewById(R.id.cb_library_tree_item)).isChecked());
		assertFalse(((CheckBox) row(0).findViewById(R.id.cb_library_tree_item)).isChecked());
		// In list mode a row is selected through the list's item click, here row 2 with id 0,
		// which raises the count to 2.
		ListView lv = shelf.getListView();
		lv.performItemClick(row(2), 2, 0); // 论语
		idle();
		assertEquals("2", deleteCount());
		// Back in the grid, slots 2 and 3 (孟子 and 论语) show as selected. Deleting them leaves one
		// row holding only 大学.
		click(R.id.btn_library_jiugongge);
		assertFalse(shown(row(0), R.id.main_lastreader_item01_select));
		assertTrue(shown(row(0), R.id.main_lastreader_item02_select));
		assertTrue(shown(row(0), R.id.main_lastreader_item03_select));
		click(R.id.btn_library_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, shelf.getListView().getChildCount());
		assertEquals("大学", text(row(0), R.id.main_lastreader_item01_title));
		assertFalse(shown(row(0), R.id.main_lastreader_item02_content));
	}

	@Test
	public void deletingCompilationDeletesItsBooks() throws Exception {
		book("史记", "司马迁", 0);
		// The compilation is newer than 史记, so it fills slot 1 of the first row. Deleting it also
		// removes both its books' files and records.
		long id = book("四书合集", "朱熹", 0);
		book("论语集注", "朱熹", id);
		book("孟子集注", "朱熹", id);
		start(StoreActivity.class);
		click(R.id.btn_library_edit);
		select(0, R.id.main_lastreader_item01_pic);
		click(R.id.btn_library_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		for (String title : new String[] { "四书合集", "论语集注", "孟子集注" }) {
			assertFalse(file(Constant.LOCAL_BOOK_PATH + title + ".epub").exists());
			assertFalse(file(Constant.COVER_PATH + title + ".jpg").exists());
		}
		assertEquals(0, MyBooksDatabase.Instance().searchBooks("朱熹").getCount());
		assertTrue(file(Constant.LOCAL_BOOK_PATH + "史记.epub").exists());
		assertEquals("史记", text(row(0), R.id.main_lastreader_item01_title));
	}

	@Test
	public void layoutChoiceIsRememberedAcrossStarts() throws Exception {
		book("论语", "孔子弟子", 0);
		start(StoreActivity.class);
		click(R.id.btn_library_jiugongge);
		// A full teardown and a fresh start must come back in list form, showing the author in the
		// row.
		controller.pause().stop().destroy();
		start(StoreActivity.class);
		assertFalse(((CheckBox) shelf.getView().findViewById(R.id.btn_library_jiugongge)).isChecked());
		assertEquals("孔子弟子", text(row(0), R.id.library_tree_item_childrenlist));
	}
}
