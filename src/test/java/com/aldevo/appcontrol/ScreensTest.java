/*
 * Robolectric tests for the message list and detail screens, the message store behind them, the
 * About screen, the one-pixel protect activity and the device search dialog. Messages written
 * through JMessageService are what MessageListActivity reads when its controller is set up, so
 * each test seeds the store first and then builds the screen. Started activities are not launched:
 * the test reads the intent from the shadow of the activity or application, then builds the target
 * activity from that intent by hand.
 */
package com.aldevo.appcontrol;

import static com.aldevo.appcontrol.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevo.appcontrol.bean.JMessage;
import com.aldevo.appcontrol.db.DBHelper;
import com.aldevo.appcontrol.db.JMessageService;
import com.aldevo.appcontrol.util.SearchDeviceDialog;
import com.aldevo.autouniquesecurityalarm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Messages, About, Protect and the device list dialog. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Publish time in seconds; every use multiplies it by 1000L, because multiplying by an int
     * 1000 would overflow int before reaching Date.
     */
    private static final int PUBLISHED = 1700000000;

    /**
     * Asks the adapter for a new row view with nothing to recycle, so the row shows the adapter's
     * data at call time; the test fetches row 0 again after resume for that reason.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int color(View view, int id) {
        return ((TextView) view.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void messageListShowsUnreadAndReadAndATapOpensTheMessage() {
        JMessageService service = new JMessageService(app());
        // Unread first, read second; the assertions below expect the list to keep this insertion
        // order.
        service.addMessage("Service due", "Bring the car in", false, PUBLISHED);
        service.addMessage("Welcome", "Hello", true, PUBLISHED);
        ActivityController<MessageListActivity> controller = Robolectric.buildActivity(MessageListActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.list);
        // tv_tips is the empty-list hint, hidden here because two messages exist.
        assertEquals(View.GONE, controller.get().findViewById(R.id.tv_tips).getVisibility());
        assertEquals(2, list.getAdapter().getCount());

        View unread = row(list, 0);
        assertEquals("Service due", text(unread, R.id.tv_title));
        assertEquals("Bring the car in", text(unread, R.id.tv_content));
        // The list row shows only the day in the JVM's default time zone, so the expected text is
        // formatted the same way instead of being hard-coded.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(PUBLISHED * 1000L)), text(unread, R.id.tv_time));
        assertEquals(View.VISIBLE, unread.findViewById(R.id.iv_new).getVisibility());
        // Unread rows are brighter than read ones: title white over content white_60, against
        // white_60 over white_30 for a read row.
        assertEquals(app().getColor(R.color.white), color(unread, R.id.tv_title));
        assertEquals(app().getColor(R.color.white_60), color(unread, R.id.tv_content));
        View read = row(list, 1);
        assertEquals(View.INVISIBLE, read.findViewById(R.id.iv_new).getVisibility());
        assertEquals(app().getColor(R.color.white_60), color(read, R.id.tv_title));
        assertEquals(app().getColor(R.color.white_30), color(read, R.id.tv_content));

        // The tap only records the intent; it is then fed to a MessageDetailActivity built
        // separately.
        list.performItemClick(unread, 0, 0);
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), opened.getComponent().getClassName());
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, opened).setup().get();
        assertEquals("Service due", text(detail.getWindow().getDecorView(), R.id.tv_title));
        assertEquals("Bring the car in", text(detail.getWindow().getDecorView(), R.id.tv_content));
        // The detail shows milliseconds too; since the publish time is whole seconds, the SSS part
        // is 000.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(new Date(PUBLISHED * 1000L)),
                text(detail.getWindow().getDecorView(), R.id.tv_time));
        detail.findViewById(R.id.iv_back).performClick();
        assertTrue(detail.isFinishing());

        // After pause and resume, row 0 must lose its new marker, so opening the detail has to
        // store the read flag and the list has to pick it up on resume.
        controller.pause().resume();
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.iv_new).getVisibility());
    }

    @Test
    public void emptyListShowsTheTips() {
        // No messages are added, so this depends on each test starting with an empty store.
        MessageListActivity screen = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_tips).getVisibility());
    }

    @Test
    public void messageStoreKeepsTheReadFlagDeletesAndIsRecreatedOnUpgrade() {
        JMessageService service = new JMessageService(app());
        service.addMessage("a", "b", false, PUBLISHED);
        JMessage stored = service.getAllMessage().get(0);
        assertFalse(stored.isRead());
        assertEquals(PUBLISHED, stored.getPublishTime());
        service.updateReadStatus(stored.getId(), true);
        assertTrue(service.getAllMessage().get(0).isRead());
        service.updateReadStatus(stored.getId(), false);
        assertFalse(service.getAllMessage().get(0).isRead());

        // Deleting an id one past the stored one matches nothing and leaves the single message in
        // place.
        service.delMessage(stored.getId() + 1);
        assertEquals(1, service.getAllMessage().size());
        service.delMessage(stored.getId());
        assertTrue(service.getAllMessage().isEmpty());

        service.addMessage("a", "b", true, PUBLISHED);
        // A second helper on the same database; calling onUpgrade from 1 to 2 directly must leave
        // no messages, as the last assertion checks.
        DBHelper helper = new DBHelper(app());
        SQLiteDatabase db = helper.getWritableDatabase();
        helper.onUpgrade(db, 1, 2);
        db.close();
        assertTrue(service.getAllMessage().isEmpty());
    }

    @Test
    public void aboutShowsItsLayout() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ViewGroup content = about.findViewById(android.R.id.content);
        // The layout root is the content frame's first child; its second child must hold the about
        // string.
        ViewGroup layout = (ViewGroup) content.getChildAt(0);
        assertEquals(app().getString(R.string.about), ((TextView) layout.getChildAt(1)).getText().toString());
    }

    @Test
    public void protectOpensAnInvisibleOnePixelActivityAndCloseEndsIt() {
        // Both calls are static, so closeProtect runs first to begin with no protect activity
        // open.
        ProtectActivity.closeProtect();
        ProtectActivity.openProtect();
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(ProtectActivity.class.getName(), intent.getComponent().getClassName());
        // openProtect starts from the application context, which Android requires to carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Activity protect = Robolectric.buildActivity(ProtectActivity.class, intent).setup().get();
        WindowManager.LayoutParams params = protect.getWindow().getAttributes();
        // A 1 by 1 window with alpha 0 that may show over the lock screen.
        assertEquals(1, params.width);
        assertEquals(1, params.height);
        assertEquals(0f, params.alpha, 0f);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        // The static close must finish the instance built above.
        ProtectActivity.closeProtect();
        assertTrue(protect.isFinishing());
    }

    @Test
    public void deviceListDialogShowsItsLayoutAndStaysOnAnOutsideTouch() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The second argument is null; the test checks only that the title, progress bar, scan
        // button and list exist, and never uses them.
        SearchDeviceDialog dialog = new SearchDeviceDialog(activity, null);
        dialog.show();

        assertTrue(dialog.isShowing());
        for (int id : new int[] {R.id.tv_title, R.id.pb, R.id.button_scan, R.id.list}) {
            assertNotNull(dialog.findViewById(id));
        }
        assertTrue(dialog.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        // An outside touch must not dismiss the dialog.
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }
}
