package org.raltalor.collect.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.torlatro.collect.util.FormUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.raltalor.collect.android.application.Collect;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the app's launcher. It starts the app as Android does (the manifest's Application,
 * then its LAUNCHER activity) under Robolectric and prints the screen: the activity, its visible
 * texts, an open dialog, popup menu or toast. The property "steps" lists what to do next,
 * separated by ";", and the screen is printed after each step:
 * <ul>
 * <li>a text: clicks the view, dialog button, list row, link in a text or menu item showing that
 * text (or the view so described, such as "Workspace menu"), scrolling down to it if need be;
 * "text#2" clicks the second one;</li>
 * <li>"type:value" or "type:hint=value": types into the first empty (else the first) or the so
 * hinted text field;</li>
 * <li>"drawer" opens the navigation drawer, "menu" opens and lists the options menu, "back" presses
 * back;</li>
 * <li>"swipe left" and "swipe right" swipe across the screen (on a form: next and previous);</li>
 * <li>"wait" lets background work finish;</li>
 * <li>"page:name(arguments)" does what the script of the web page shown (a field plug-in's) does,
 * which no JavaScript runs here: it calls that method of the app's bridge to the page.</li>
 * </ul>
 * A web page's rows are printed as "WebView item" (another page, such as a field plug-in's, as its
 * text, with its choices as rows), and a click on a row's text or button (or on
 * "image preview") calls the page's JavaScript interface as the page's script does; an OSM map's
 * markers and lines are printed too.
 * Activities that the app starts are started in turn (the one beneath stops until it is in front
 * again), and their results go back to the activity that asked for them. Run it with
 * {@code mvn -q test -Dtest=AppLauncher -Dsteps="drawer;About"}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() {
        AppLauncher app = new AppLauncher();
        app.start();
        System.out.println(app.screen());
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            if (!step.trim().isEmpty()) {
                System.out.println("> " + step.trim());
                app.step(step.trim());
                System.out.println(app.screen());
            }
        }
    }

    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();

    /**
     * For an activity started for a result: the activity that asked and the intent it started.
     */
    private final Map<ActivityController<? extends Activity>, Object[]> resultRequests = new HashMap<>();

    /**
     * The intents the app started that no activity of the device handles (another app's viewer).
     */
    public final List<Intent> unhandled = new ArrayList<>();

    /**
     * Starts the launcher activity of the manifest.
     */
    public Activity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    /**
     * Starts the activity the intent names, as another app would.
     */
    public Activity start(Intent intent) {
        device();
        startActivity(intent);
        return current();
    }

    /**
     * Sets the device up: its Android id, its shared storage mounted, 200 MB free in its internal
     * storage, on a Wi-Fi network where it is 127.0.0.1/32.
     */
    public static void device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5e2a9c41d07f8b36");
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        shadowOf(wifiInfo).setSSID("\"local\"");
        shadowOf(wifiInfo).setInetAddress(InetAddress.getLoopbackAddress());
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.ipAddress = 0x0100007f;
        dhcpInfo.netmask = 0xffffffff;
        shadowOf(wifiManager).setDhcpInfo(dhcpInfo);
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Leaves the welcome of a device not set up yet without setting it up.
     */
    public void dismissWelcome() {
        steps("Do nothing for now", "OK", "Continue anyway");
    }

    /**
     * Leaves the welcome of a device not set up yet by installing the demo forms.
     */
    public void installDemoForms() {
        steps("Install the demo forms", "OK", "Continue anyway", "wait");
    }

    /**
     * Installs the folder (a form and its media) as a form package, as the app installs packages.
     */
    public void installFormPackage(File folder) throws IOException {
        File zip = new File(Collect.getODKRootPath(), folder.getName() + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File file : FileUtils.listFiles(folder, null, true)) {
                out.putNextEntry(new ZipEntry(folder.toURI().relativize(file.toURI()).getPath()));
                FileUtils.copyFile(file, out);
            }
        }
        FormUtils.installZipPackages(Collections.singletonList(zip), current());
        step("wait");
    }

    public Activity current() {
        return activities.peek().get();
    }

    private ActivityController<? extends Activity> startActivity(Intent intent) {
        // As Android does, an intent for a content URI is matched with the type the provider gives it.
        String type = intent.resolveTypeIfNeeded(RuntimeEnvironment.getApplication().getContentResolver());
        Intent typed = type == null || intent.getType() != null ? intent : new Intent(intent).setDataAndType(intent.getData(), type);
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(typed, 0);
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : found.isEmpty() ? null : found.get(0).activityInfo.name;
        if (name == null) {
            System.out.println("(no activity handles " + intent + ")");
            unhandled.add(intent);
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
            if (!activities.isEmpty()) {
                activities.peek().pause().stop();
            }
            // a copy: building the activity sets the intent's component, and the intent stays as
            // the app started it, to hand the result back for it
            activities.push(Robolectric.buildActivity(cls, new Intent(intent)).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> started = activities.peek();
        settle();
        return started;
    }

    /**
     * Runs the main looper until it is idle, starts what the app asked to start and drops
     * activities that finished (also those under the one on top, which Android never shows again),
     * handing their result to the activity that asked for it.
     */
    public void settle() {
        for (int round = 0; round < 20; round++) {
            ShadowLooper.idleMainLooper();
            Intent next = null;
            ActivityController<? extends Activity> caller = null;
            for (ActivityController<? extends Activity> controller : activities) {
                ShadowActivity.IntentForResult forResult = shadowOf(controller.get()).peekNextStartedActivityForResult();
                next = shadowOf(controller.get()).getNextStartedActivity();
                if (next != null) {
                    if (forResult != null && forResult.intent == next) {
                        shadowOf(controller.get()).getNextStartedActivityForResult();
                        caller = forResult.requestCode >= 0 ? controller : null;
                    }
                    break;
                }
            }
            if (next == null) {
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (next != null) {
                ActivityController<? extends Activity> started = startActivity(next);
                if (started != null && caller != null) {
                    resultRequests.put(started, new Object[]{caller, next});
                }
                continue;
            }
            if (activities.size() > 1 && current().isFinishing()) {
                ActivityController<? extends Activity> finished = activities.pop().pause().stop().destroy();
                while (activities.size() > 1 && current().isFinishing()) {
                    activities.pop().destroy();
                }
                Object[] request = resultRequests.remove(finished);
                activities.peek().restart();
                if (request != null && activities.contains(request[0])) {
                    shadowOf(((ActivityController<?>) request[0]).get()).receiveResult((Intent) request[1],
                            shadowOf(finished.get()).getResultCode(), shadowOf(finished.get()).getResultIntent());
                }
                activities.peek().resume();
                continue;
            }
            return;
        }
    }

    /**
     * Takes the steps in turn.
     */
    public void steps(String... steps) {
        for (String step : steps) {
            step(step);
        }
    }

    public void step(String step) {
        if (!step.equals("wait")) {
            // a toast stays while the work it tells of ends
            ShadowToast.reset();
        }
        if (step.equals("drawer")) {
            ((DrawerLayout) current().findViewById(com.torlatro.collect.android.R.id.my_drawer_layout)).openDrawer(android.view.Gravity.START, false);
        } else if (step.equals("back")) {
            current().onBackPressed();
        } else if (step.equals("swipe left") || step.equals("swipe right")) {
            swipe(step.equals("swipe left"));
        } else if (step.equals("menu")) {
            Menu menu = shadowOf(current()).getOptionsMenu();
            if (menu != null) {
                current().onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu);
            }
            for (int i = 0; menu != null && i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    System.out.println("  menu item \"" + menu.getItem(i).getTitle() + "\"");
                }
            }
        } else if (step.equals("wait")) {
            // three seconds at least, longer while the app's background tasks still run
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            for (int i = 0; i < 30 || (i < 600 && (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty())); i++) {
                ShadowLooper.idleMainLooper();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        } else if (step.startsWith("type:")) {
            type(step.substring(5));
        } else if (step.startsWith("page:")) {
            page(step.substring(5));
        } else if (!click(step)) {
            while (scrollDown()) {
                if (click(step)) {
                    settle();
                    return;
                }
            }
            throw new IllegalArgumentException("Nothing shows \"" + step + "\"");
        }
        settle();
    }

    /**
     * A quick horizontal drag across the middle of the screen, leftwards or rightwards.
     */
    private void swipe(boolean left) {
        float from = left ? 600 : 100;
        float to = left ? 100 : 600;
        long start = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent event = MotionEvent.obtain(start, start + 20 * i, actions[i], from + (to - from) * i / 2, 300, 0);
            current().dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * Calls the method that the page's script would call on the bridge the app gave the page shown
     * ("AndroidInterface"), e.g. "setAnswer(4)" or "makePhoneCall({\"phone_number\":\"555\"})": the
     * arguments, separated by commas (the last one takes the rest), are given as the method takes
     * them. What the method gives back is printed.
     */
    private void page(String call) {
        String name = call.substring(0, call.indexOf('('));
        String arguments = call.substring(call.indexOf('(') + 1, call.lastIndexOf(')'));
        List<View> views = new ArrayList<>();
        views(current().getWindow().getDecorView(), views);
        for (View view : views) {
            Object bridge = view instanceof WebView && view.isShown() ? shadowOf((WebView) view).getJavascriptInterface("AndroidInterface") : null;
            for (Method method : bridge == null ? new Method[0] : bridge.getClass().getMethods()) {
                int count = method.getParameterCount();
                if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)
                        && (count == 0) == arguments.isEmpty()) {
                    String[] texts = arguments.split(",", count);
                    Object[] values = new Object[count];
                    for (int i = 0; i < count; i++) {
                        Class<?> type = method.getParameterTypes()[i];
                        String text = texts[i].trim();
                        values[i] = type == int.class ? Integer.valueOf(text) : type == boolean.class ? Boolean.valueOf(text) : text;
                    }
                    try {
                        method.setAccessible(true);
                        Object result = method.invoke(bridge, values);
                        if (method.getReturnType() != void.class) {
                            System.out.println("  page got " + result);
                        }
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                    return;
                }
            }
        }
        throw new IllegalArgumentException("No page shown calls \"" + call + "\"");
    }

    private void type(String what) {
        int eq = what.indexOf('=');
        String hint = eq > 0 ? what.substring(0, eq) : null;
        String value = eq > 0 ? what.substring(eq + 1) : what;
        EditText first = null;
        for (View view : views()) {
            if (view instanceof EditText && view.isShown()) {
                EditText edit = (EditText) view;
                if (hint != null ? hint.equals(String.valueOf(edit.getHint())) : edit.getText().length() == 0) {
                    edit.setText(value);
                    return;
                }
                first = first == null ? edit : first;
            }
        }
        if (hint == null && first != null) {
            first.setText(value);
            return;
        }
        throw new IllegalArgumentException("No text field for \"" + what + "\"");
    }

    /**
     * Clicks what shows the text: in the popup menu, the dialog or the activity (a view, else a
     * link in a text), else an options menu item.
     */
    public boolean click(String step) {
        int hash = step.lastIndexOf('#');
        int nth = hash > 0 && step.substring(hash + 1).matches("\\d+") ? Integer.parseInt(step.substring(hash + 1)) : 1;
        String text = nth > 1 || step.endsWith("#1") ? step.substring(0, hash) : step;
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null && shadowOf(popup).isShowing()) {
            for (int i = 0; i < popup.getMenu().size(); i++) {
                MenuItem item = popup.getMenu().getItem(i);
                if (text.equals(String.valueOf(item.getTitle()))) {
                    popup.dismiss();
                    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                    return true;
                }
            }
        }
        List<View> views = views();
        for (View view : views) {
            if (view instanceof WebView && view.isShown() && clickPage((WebView) view, text, nth)) {
                return true;
            }
        }
        for (View view : views) {
            boolean shows = view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()));
            if (view.isShown() && (shows || text.equals(String.valueOf(view.getContentDescription()))) && --nth == 0) {
                View target = view;
                while (!target.isClickable() && target.getParent() instanceof View
                        && !(target.getParent() instanceof AbsListView)) {
                    target = (View) target.getParent();
                }
                if (target.getParent() instanceof AbsListView) {
                    AbsListView list = (AbsListView) target.getParent();
                    int position = list.getPositionForView(target);
                    list.performItemClick(target, position, list.getItemIdAtPosition(position));
                } else {
                    tap(target);
                }
                return true;
            }
        }
        for (View view : views) {
            CharSequence shown = view instanceof TextView && view.isShown() ? ((TextView) view).getText() : null;
            for (ClickableSpan link : shown instanceof Spanned ? ((Spanned) shown).getSpans(0, shown.length(), ClickableSpan.class) : new ClickableSpan[0]) {
                Spanned spanned = (Spanned) shown;
                if (text.equals(spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)).toString()) && --nth == 0) {
                    link.onClick(view);
                    return true;
                }
            }
        }
        Menu menu = shadowOf(current()).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (text.equals(String.valueOf(menu.getItem(i).getTitle())) && menu.getItem(i).isVisible()) {
                current().onOptionsItemSelected(menu.getItem(i));
                return true;
            }
        }
        return false;
    }

    /**
     * Scrolls the first list or scrolling view that can go further down by one screen.
     */
    private boolean scrollDown() {
        for (View view : views()) {
            if (view.isShown() && view.canScrollVertically(1)) {
                if (view instanceof AbsListView) {
                    ((AbsListView) view).scrollListBy(view.getHeight());
                } else {
                    view.scrollBy(0, view.getHeight());
                }
                ShadowLooper.idleMainLooper();
                return true;
            }
        }
        return false;
    }

    /**
     * A tap: a touch listener of the view sees the press and the release, and what it starts after
     * the finger lifts runs (time passes), then the view is clicked.
     */
    private static void tap(View target) {
        Object listenerInfo = ReflectionHelpers.getField(target, "mListenerInfo");
        View.OnTouchListener touchListener = listenerInfo == null ? null : ReflectionHelpers.getField(listenerInfo, "mOnTouchListener");
        if (touchListener != null) {
            touchListener.onTouch(target, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            touchListener.onTouch(target, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
        target.performClick();
    }

    private static final String ROWS = ".html-tree-item, label:has(input)";

    /**
     * The rows of the page the web view shows: a tree's (".html-tree-item") or a field plug-in's
     * choices (a label with its input).
     */
    private static List<Element> pageItems(WebView webView) {
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        return page == null ? new ArrayList<>() : Jsoup.parse(page.data).select(ROWS);
    }

    /**
     * What a row's element shows: the text of its label, answer or button, "image preview" for an
     * image, else nothing.
     */
    private static String shows(Element element) {
        if (element.is("img")) {
            return "image preview";
        }
        return element.is(".html-tree-label, .html-tree-answer, button, label") ? element.text() : "";
    }

    /**
     * Clicks the nth element of the page that shows the text, as the page's script handles the
     * click: a preview calls its viewer, a leaf row is opened, a branch row only folds, a plug-in's
     * choice answers with its value.
     */
    private static boolean clickPage(WebView webView, String text, int nth) {
        String[][] previews = {{"html-tree-img", "onImagePreviewClicked"}, {"html-tree-audio", "onAudioPreviewClicked"},
                {"html-tree-video", "onVideoPreviewClicked"}, {"html-tree-geo", "onGeoPreviewClicked"}};
        for (Element item : pageItems(webView)) {
            for (Element element : item.getAllElements()) {
                if (!text.equals(shows(element)) || element.closest(ROWS) != item || --nth > 0) {
                    continue;
                }
                boolean choice = item.is("label");
                String method = choice ? "setAnswer" : item.hasClass("leaf") ? "onItemClicked" : null;
                for (String[] preview : previews) {
                    method = element.closest("." + preview[0]) != null ? preview[1] : method;
                }
                if (method != null) {
                    Object bridge = shadowOf(webView).getJavascriptInterface(choice ? "AndroidInterface" : "TreeListener");
                    try {
                        Method call = bridge.getClass().getMethod(method, String.class);
                        call.setAccessible(true);
                        call.invoke(bridge, choice ? item.selectFirst("input").val() : item.attr("data-index"));
                    } catch (InvocationTargetException e) {
                        throw new IllegalStateException(e.getCause());
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The open dialog's window, or the activity's.
     */
    public View topView() {
        Dialog dialog = shownDialog();
        if (dialog != null) {
            return dialog.getWindow().getDecorView();
        }
        return current().getWindow().getDecorView();
    }

    /**
     * Whether the activity is one of this launcher's screens.
     */
    private boolean ours(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                return true;
            }
        }
        return false;
    }

    /**
     * The dialog shown last, if open and not of another launcher's screens in the same app; else
     * the current activity's dialog shown last that is still open (it comes back on screen when the
     * one shown over it closes).
     */
    private Dialog shownDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context context = shown.get(i).getContext();
            while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (shown.get(i).isShowing() && (context == current() || i == shown.size() - 1 && !(context instanceof Activity && !ours((Activity) context)))) {
                return shown.get(i);
            }
        }
        return null;
    }

    /**
     * The views of the open dialog's window, or of the activity's, each after the one holding it.
     */
    public List<View> views() {
        List<View> views = new ArrayList<>();
        views(topView(), views);
        return views;
    }

    private static void views(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * The current screen as text.
     */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity activity = current();
        out.append("[").append(activity.getClass().getSimpleName()).append("] ").append(activity.getTitle()).append('\n');
        texts(activity.getWindow().getDecorView(), out);
        Dialog dialog = shownDialog();
        if (dialog != null) {
            out.append("dialog:\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null && shadowOf(popup).isShowing()) {
            out.append("popup menu:\n");
            for (int i = 0; i < popup.getMenu().size(); i++) {
                out.append("  \"").append(popup.getMenu().getItem(i).getTitle()).append("\"\n");
            }
        }
        if (ShadowToast.getLatestToast() != null) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        Rect rect = new Rect();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(rect)) {
            out.append("  ").append(view.getClass().getSimpleName()).append(" \"").append(((TextView) view).getText()).append("\"\n");
        } else if (view instanceof Toolbar && ((Toolbar) view).getNavigationIcon() != null && view.getGlobalVisibleRect(rect)) {
            out.append("  Toolbar navigation icon\n");
        } else if (view instanceof MapView) {
            for (Overlay overlay : ((MapView) view).getOverlays()) {
                if (overlay instanceof Marker) {
                    GeoPoint point = ((Marker) overlay).getPosition();
                    out.append("  MapView marker at ").append(point.getLatitude()).append(", ").append(point.getLongitude()).append('\n');
                } else if (overlay instanceof Polyline) {
                    out.append("  MapView line through ").append(((Polyline) overlay).getActualPoints().size()).append(" points\n");
                }
            }
        } else if (view instanceof WebView) {
            ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            String path = page == null ? "" : Jsoup.parse(page.data).select(".current-path").text();
            if (!path.isEmpty()) {
                out.append("  WebView path \"").append(path).append("\"\n");
            }
            for (Element item : pageItems((WebView) view)) {
                out.append("  WebView item");
                for (Element element : item.getAllElements()) {
                    if (element.closest(ROWS) == item && !shows(element).isEmpty()) {
                        out.append(" \"").append(shows(element)).append('"');
                    }
                }
                out.append('\n');
            }
            if (page != null && path.isEmpty() && Jsoup.parse(page.data).select(".html-tree-item").isEmpty()) {
                // another page, such as a field plug-in's: its text
                out.append("  WebView \"").append(Jsoup.parse(page.data).body().text()).append("\"\n");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
