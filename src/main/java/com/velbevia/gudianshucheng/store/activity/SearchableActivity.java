/*
 * Runs a book search for the keyword it was started with and lists the results. onCreate reads the
 * "searchKeyword" extra and doMySearch sends it with app id and version on a background thread. A
 * Handler created on the main thread takes the reply, converts it with JsonUtil into a BookSubject
 * and its book list, and shows either the list or a no-result notice. A failed request or an
 * unparsable reply shows a fixed title with the no-result notice. Tapping a book opens
 * BookDetailActivity with that book's JSON text.
 */
package com.velbevia.gudianshucheng.store.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velbevia.gudianshucheng.store.R;
import com.velbevia.gudianshucheng.store.adapter.BookListAdapter;
import com.velbevia.gudianshucheng.store.domain.BookItemInfo;
import com.velbevia.gudianshucheng.store.domain.BookSubject;
import com.velbevia.gudianshucheng.store.engine.Global;
import com.velbevia.gudianshucheng.store.util.ConstantGDSC;
import com.velbevia.gudianshucheng.store.util.JsonUtil;
import com.velbevia.gudianshucheng.store.util.NetUtil;
import com.velbevia.gudianshucheng.store.util.ThreadPoolUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索结果Activity
 */
public class SearchableActivity extends Activity {
    TextView tv_title;
    View tv_no_result;
    ListView listView;
    View progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gdsc_search);
        tv_title = (TextView) findViewById(R.id.gdsc_tv_search_title);
        tv_no_result = findViewById(R.id.gdsc_tv_no_search_result);
        listView = (ListView) findViewById(R.id.gdsc_lv_search_result);
        progressBar = findViewById(R.id.gdsc_pb_search);
        handleIntent(getIntent());
    }

    private void handleIntent(Intent intent) {
        // 处理输入框提交的搜索请求
        String query = intent.getStringExtra("searchKeyword");
        doMySearch(query);
    }

    private void doMySearch(final String query) {
        final Map<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put("appid", ConstantGDSC.VALUE_PARAM_APPID);
        parameterMap.put("version", Global.getVersionName());
        parameterMap.put("item", query);

        // A new handler is made for each search; it is created on the main thread, so its
        // callbacks can change views.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // No reply: the request failed or the server answered with an error.
                if (msg.obj == null) {
                    showResult();
                    return;
                }
                try {
                    // The keyword is passed along with the reply when building the BookSubject.
                    BookSubject bookSubject = JsonUtil.getBookSubject((JSONObject) msg.obj, query);
                    showResult(bookSubject);

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The cast means the list adapter's items must be JSONObjects.
                            JSONObject book = (JSONObject) parent.getItemAtPosition(position);
                            Intent intent = new Intent(SearchableActivity.this, BookDetailActivity.class);
                            // The book is passed as its JSON text string.
                            intent.putExtra("book", book.toString());
                            startActivity(intent);
                        }
                    });

                } catch (JSONException e) {
                    // A parse error falls back to the same screen as a failed request.
                    showResult();
                    e.printStackTrace();
                }
            }
        };

        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jObj = NetUtil.getJSONFromUrl(ConstantGDSC.SEARCH_ITEM_URL_STR, parameterMap);
                    handler.obtainMessage(0, jObj).sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.obtainMessage(0).sendToTarget();
                }
            }
        });
    }

    /**
     * The title comes from the parsed subject. A null book list shows the no-result notice;
     * otherwise the list is filled. The progress bar is hidden either way.
     */
    private void showResult(BookSubject bookSubject) {
        tv_title.setText(bookSubject.getTitle());
        List<BookItemInfo> bookItemInfoList = JsonUtil.getBookItemInfoList(bookSubject);
        if (bookItemInfoList == null) {
            tv_no_result.setVisibility(View.VISIBLE);
        } else {
            listView.setAdapter(new BookListAdapter(this, bookItemInfoList, listView));
        }
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Used when there is no usable reply: a generic completed title plus the no-result notice.
     */
    private void showResult() {
        tv_title.setText(getResources().getString(R.string.gdsc_search_complete));
        tv_no_result.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    public void back(View view) {
        // Uses the system back handling, which by default finishes this screen.
        onBackPressed();
    }
}
