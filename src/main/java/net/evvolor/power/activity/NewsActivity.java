package net.evvolor.power.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import net.evvolor.power.R;
import net.evvolor.power.manager.i.ThreadPoolManager;
import net.evvolor.power.util.CommonUtils;
import net.evvolor.power.util.NetworkHelper;
import net.evvolor.power.view.ChangeColorIconWithTextView;
import net.evvolor.power.view.DividerItemDecoration;

/**
 * 资讯页: two tabs, the WeChat picks (NetworkHelper.weixinApiUrl) and the health list
 * (NetworkHelper.healthApiUrl), each fetched off the main thread. A row opens BrowserActivity on
 * the article's url, with its "content" as the page body when the list carries one.
 */
public class NewsActivity extends BaseActivity implements View.OnClickListener {

    private static final int PAGE_SIZE = 20;

    private ChangeColorIconWithTextView newsTab;
    private ChangeColorIconWithTextView healthTab;
    private TextView emptyText;
    private boolean showingHealth;
    private final List<JSONObject> items = new ArrayList<>();
    private final RecyclerView.Adapter<RowHolder> adapter = new RecyclerView.Adapter<RowHolder>() {
        @NonNull
        @Override
        public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RowHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_news, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RowHolder holder, int position) {
            JSONObject item = items.get(position);
            holder.title.setText(item.optString("title"));
            holder.from.setText(item.optString("source", item.optString("description")));
            holder.itemView.setOnClickListener(v -> openItem(item));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        newsTab = findViewById(R.id.tab_news);
        healthTab = findViewById(R.id.tab_health);
        emptyText = findViewById(R.id.empty_text);
        RecyclerView list = findViewById(R.id.recycler_view);
        list.setLayoutManager(new LinearLayoutManager(this));
        // VERTICAL, as the list: DividerItemDecoration then draws a line under each row
        list.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        list.setAdapter(adapter);

        newsTab.setOnClickListener(this);
        healthTab.setOnClickListener(this);
        onClick(newsTab);
    }

    @Override
    public void onClick(View v) {
        final boolean health = v == healthTab;
        showingHealth = health;
        newsTab.setIconAlpha(health ? 0f : 1f);
        healthTab.setIconAlpha(health ? 1f : 0f);
        emptyText.setText(R.string.news_loading);
        emptyText.setVisibility(View.VISIBLE);
        items.clear();
        adapter.notifyDataSetChanged();
        ThreadPoolManager.getInstance().postBackground(() -> {
            String json = health
                    ? NetworkHelper.fetchJson(NetworkHelper.healthApiUrl, NetworkHelper.buildHealthParams(1, PAGE_SIZE))
                    : NetworkHelper.fetchJson(NetworkHelper.weixinApiUrl, NetworkHelper.buildNewsParams(1, PAGE_SIZE));
            List<JSONObject> rows = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    rows.add(array.getJSONObject(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            runOnUiThread(() -> {
                // 切换了标签的话, 丢弃旧结果
                if (isFinishing() || health != showingHealth) {
                    return;
                }
                items.clear();
                items.addAll(rows);
                adapter.notifyDataSetChanged();
                emptyText.setText(R.string.news_empty);
                emptyText.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
            });
        });
    }

    private void openItem(JSONObject item) {
        String body = item.optString("content");
        if (TextUtils.isEmpty(body)) {
            CommonUtils.openBrowser(this, item.optString("url"));
        } else {
            CommonUtils.openBrowserWithBody(this, item.optString("url"), body);
        }
    }

    private static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView from;

        RowHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.item_title);
            from = itemView.findViewById(R.id.item_from);
        }
    }
}
