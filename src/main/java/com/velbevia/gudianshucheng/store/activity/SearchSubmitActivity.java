/*
 * Shows a grid of popular search keywords fetched from the server and lets the user start a
 * search. onCreate starts the keyword request on a background thread. A main-thread Handler takes
 * the reply, turns it into keyword strings with parse and fills the grid. Tapping a keyword, or
 * submitting non-empty text from the search box, opens SearchableActivity with the keyword in the
 * "searchKeyword" extra.
 */
package com.velbevia.gudianshucheng.store.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;

import com.velbevia.gudianshucheng.store.R;
import com.velbevia.gudianshucheng.store.engine.Global;
import com.velbevia.gudianshucheng.store.util.ConstantGDSC;
import com.velbevia.gudianshucheng.store.util.NetUtil;
import com.velbevia.gudianshucheng.store.util.ThreadPoolUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geometerplus.android.util.UIUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索热门列表，提交搜索请求
 */
public class SearchSubmitActivity extends Activity {
    private static final String TAG = "SearchSubmitActivity";

    private GridView gridView;
    private View progressBar;
    private EditText et_search_store;
    private View ibtn_search_store;
    /**
     * Created in onCreate on the main thread; the background request hands its reply to it as a
     * Message.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gdsc_search_submit);
        gridView = (GridView) findViewById(R.id.gdsc_gv_item_search_submit);
        progressBar = findViewById(R.id.gdsc_pb_item_search_submit);

        et_search_store = (EditText) findViewById(R.id.gdsc_et_search_store);
        ibtn_search_store = findViewById(R.id.gdsc_ibtn_search_store);

        final Map<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put("appid", ConstantGDSC.VALUE_PARAM_APPID);
        parameterMap.put("version", Global.getVersionName());

        // The no-argument Handler binds to the looper of the thread that creates it, here the main
        // thread, so handleMessage may update views.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                JSONObject jObj = (JSONObject) msg.obj;
                // No reply: the request failed or the server answered with an error.
                if (jObj == null) {
                    progressBar.setVisibility(View.INVISIBLE);
                    UIUtil.showMessageText(SearchSubmitActivity.this, getResources().getString(R.string.gdsc_fail_to_connect));
                    return;
                }
                try {
                    // parse returns null for a non-zero status; the grid then stays empty but the
                    // progress bar is still hidden below.
                    List<String> itemNameList = parse(jObj);
                    if (itemNameList != null) {
                        gridView.setAdapter(new ArrayAdapter<String>(SearchSubmitActivity.this, R.layout.gdsc_keyword_list_item, R.id.gdsc_tv_item_list_item, itemNameList));
                        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The adapter was built from the keyword strings, so the item at
                                // the tapped position is the keyword itself.
                                String itemName = (String) parent.getItemAtPosition(position);
                                Intent intent = new Intent(SearchSubmitActivity.this, SearchableActivity.class);
                                intent.putExtra("searchKeyword", itemName);
                                startActivity(intent);
                            }
                        });
                    }
                    progressBar.setVisibility(View.INVISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jObj = NetUtil.getJSONFromUrl(ConstantGDSC.HOT_KEY_WORD_URL_STR, parameterMap);
                    // The reply travels in msg.obj; the what value 0 is not checked by the
                    // handler.
                    handler.obtainMessage(0, jObj).sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                    // No object is attached, so msg.obj is null and the handler takes its failure
                    // branch.
                    handler.obtainMessage(0).sendToTarget();
                }
            }

        });
    }

    /**
     * Only defers to the superclass; no extra work on start or stop.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Both status and description must be present, since getString throws if description is absent
     * even on success. With status 0, data is read as an array and each element's item_name is
     * collected in order, e.g. [{"item_name":"A"},{"item_name":"B"}] gives ["A","B"]; any other
     * status logs the description and returns null.
     */
    private List<String> parse(JSONObject jObj) throws JSONException {
        List<String> itemList = null;
        int status = jObj.getInt("status");
        String jsonDescription = jObj.getString("description");
        if (status == 0) {
            JSONArray items = jObj.getJSONArray("data");
            itemList = new ArrayList<String>(items.length());
            for (int i = 0; i < items.length(); i++) {
                itemList.add(items.getJSONObject(i).getString("item_name"));
            }
            return itemList;
        } else {
            Log.e(getClass().getSimpleName(), jsonDescription);
        }
        return itemList;
    }

    /**
     * 提交搜索请求
     */
    public void submitSearch(View view) {
        // Only empty text is ignored; otherwise the text is passed on exactly as typed, without
        // trimming.
        if (!TextUtils.isEmpty(et_search_store.getText().toString())) {
            Intent intent = new Intent(this, SearchableActivity.class);
            intent.putExtra("searchKeyword", et_search_store.getText().toString());
            startActivity(intent);
        }
    }


    /**
     * 关闭画面
     */
    public void back(View view) {
        finish();
    }
}
