/*
 * Runs NewsActivity against a NewsServer on this machine, which each test fills before building
 * the screen. The list is fetched off the main thread and then shown. A row opens BrowserActivity:
 * a weixin row passes its link, and a health row passes HTML to be loaded with the link as its
 * base URL. One server is started for the class and shared, so each test calls clear() first to
 * drop items published by earlier tests. awaitList must follow every build and tab switch, because
 * the rows are not there until the fetch has answered.
 */
package net.evvolor.power.module.lab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.evvolor.power.MainLooper;
import net.evvolor.power.R;
import net.evvolor.power.activity.BrowserActivity;
import net.evvolor.power.activity.NewsActivity;
import net.evvolor.power.util.NetworkHelper;
import net.evvolor.power.view.DividerItemDecoration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.time.Duration;

import standin.news.NewsServer;

/**
 * The news screen, its addresses pointed by their settings at the news stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * Static, so the server starts once when the class is loaded and stays up for every test.
     */
    private static final NewsServer SERVER = startServer();

    private static NewsServer startServer() {
        // The port is taken from NetworkHelper.weixinApiUrl, so the activity's requests reach this
        // server.
        try {
            // The test run's settings point NetworkHelper at this port (pom.xml).
            return new NewsServer(URI.create(NetworkHelper.weixinApiUrl).getPort());
        } catch (IOException e) {
            // If the port cannot be bound, class initialisation fails and no test in the class
            // runs.
            throw new UncheckedIOException(e);
        }
    }

    /** Lets the background fetch answer and the list lay out its rows. */
    private static void awaitList(NewsActivity news) {
        TextView empty = news.findViewById(R.id.empty_text);
        // Waits until the empty text no longer shows the loading notice. That happens once the
        // fetch has answered, whether with rows or with the empty notice.
        MainLooper.await(() -> !news.getString(R.string.news_loading).equals(empty.getText().toString()));
        // The extra 100 ms of main-looper time lets RecyclerView lay out its rows so that view
        // holders exist.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static Intent openRow(NewsActivity news, int position) {
        RecyclerView list = news.findViewById(R.id.recycler_view);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so
        // awaitList must run before this.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(news).getNextStartedActivity();
    }

    @Test
    public void bothListsLoadAndARowOpensTheArticle() throws Exception {
        SERVER.clear();
        SERVER.publishWeixin("充电的正确姿势", "电池研究所", "http://127.0.0.1:9/a1");
        SERVER.publishWeixin("冬天掉电快的原因", "手机课堂", "http://127.0.0.1:9/a2");
        SERVER.publishHealth("久坐的危害", "每小时起来走一走", "http://127.0.0.1:9/h1", "<p>久坐伤身</p>");

        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        awaitList(news);
        RecyclerView list = news.findViewById(R.id.recycler_view);
        // Two weixin items were published, so the first tab lists two rows and the health item is
        // not among them.
        assertEquals(2, list.getAdapter().getItemCount());
        // The server keeps the query string of each request; this one asks for page 1 with 20
        // items and the key.
        assertTrue(SERVER.queries().contains("key=YOUR_NEWS_API_KEY&page=1&num=20"));
        TextView from = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_from);
        assertEquals("手机课堂", from.getText().toString());
        Intent article = openRow(news, 1);
        assertEquals(BrowserActivity.class.getName(), article.getComponent().getClassName());
        // A weixin row opens the browser with its link as the intent's data.
        assertEquals("http://127.0.0.1:9/a2", article.getDataString());

        // Switching tabs starts a new fetch, so the list is awaited again. The same RecyclerView
        // then holds the single health item.
        news.findViewById(R.id.tab_health).performClick();
        awaitList(news);
        assertEquals(1, list.getAdapter().getItemCount());
        Intent health = openRow(news, 0);
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, health).setup().get();
        // For a health row, the browser loads the item's HTML with the item's link as base URL
        // rather than navigating to the link.
        ShadowWebView.LoadDataWithBaseURL page =
                shadowOf((WebView) browser.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL();
        assertEquals("http://127.0.0.1:9/h1", page.baseUrl);
        assertEquals("<p>久坐伤身</p>", page.data);
    }

    @Test
    public void aVerticalDividerIsDrawnInTheGapUnderEachRow() throws Exception {
        SERVER.clear();
        SERVER.publishWeixin("充电的正确姿势", "电池研究所", "http://127.0.0.1:9/a1");
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        awaitList(news);
        RecyclerView list = news.findViewById(R.id.recycler_view);
        // A new decoration is drawn on a bare Canvas over the laid-out list, so only the divider's
        // bounds can be checked, not any pixels.
        DividerItemDecoration divider = new DividerItemDecoration(news, LinearLayoutManager.VERTICAL);
        divider.onDraw(new Canvas(), list, new RecyclerView.State());
        // The private divider drawable is read by reflection. With one row, its bounds are those
        // set for row 0, so the top is that row's bottom edge.
        Rect drawn = ((Drawable) ReflectionHelpers.getField(divider, "divider")).getBounds();
        assertEquals(list.getChildAt(0).getBottom(), drawn.top);
    }

    @Test
    public void aServiceWithNothingToGiveLeavesTheEmptyNotice() throws Exception {
        SERVER.clear();
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        // With nothing published, the fetch still answers, so the loading notice is replaced.
        awaitList(news);
        TextView empty = news.findViewById(R.id.empty_text);
        // The empty text stays visible and now shows the empty notice.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(news.getString(R.string.news_empty), empty.getText().toString());
    }
}
