package com.evleren.operatorpanel.heldcallsplugin;

import com.evleren.operatorpanel.customtable.CustomTable;
import com.evleren.operatorpanel.heldcallsplugin.views.HeldCallsView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.SwtCallable;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.PlatformUI;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;

/**
 * Starts the telephony stand-in and then the program itself, once per test class: Equinox in this
 * JVM (bundles load their classes through the test's class loader) and the plug-in's Application
 * on its own thread, which opens a view for each of the profiles "Main" (extension 201) and
 * "Other" (no extension). Checks run on the display thread through {@link #ui}.
 */
public abstract class WorkbenchTestCase {
    protected static final List<String> serverLines = Collections.synchronizedList(new ArrayList<String>());
    protected static Process server = null;
    protected static Display display = null;
    private static PrintWriter serverInput = null;
    private static Thread application = null;
    
    @BeforeClass
    public static void startProgram() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File target = new File("target").getAbsoluteFile();
        File settings = new File(target, "test-profiles.properties");
        Files.writeString(settings.toPath(), "profiles=Main,Other\nMain.host=localhost\nMain.port=" + port
                + "\nMain.extension=201\nOther.host=localhost\nOther.port=" + port + "\n");
        System.setProperty("heldcalls.settings", settings.getPath());
        
        server = new ProcessBuilder("java", "stubs/TelephonyServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        serverInput = new PrintWriter(server.getOutputStream(), true);
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
        if (!output.readLine().startsWith("listening")) {
            throw new IllegalStateException("the stand-in did not start");
        }
        Thread reader = new Thread(() -> output.lines().forEach(serverLines::add));
        reader.setDaemon(true);
        reader.start();
        
        File[] jars = new File(target, "rt/plugins").listFiles((dir, name) -> name.endsWith(".jar")
                && !name.startsWith("org.eclipse.osgi-") && !name.equals("heldcallsplugin-1.0.0.jar"));
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("osgi.bundles", Arrays.stream(jars).map(jar -> "reference:" + jar.toURI()).collect(Collectors.joining(","))
                + ",reference:" + new File(target, "classes").toURI());
        properties.put("osgi.bundles.defaultStartLevel", "4");
        properties.put("osgi.configuration.area", new File(target, "test-osgi/config").toURI().toString());
        // A fresh workspace, so no preference of an earlier run is read back.
        properties.put("osgi.instance.area", Files.createTempDirectory(target.toPath(), "workspace").toUri().toString());
        properties.put("osgi.clean", "true");
        properties.put("eclipse.ignoreApp", "true");
        properties.put("osgi.noShutdown", "true");
        // One class identity: every bundle loads classes through the test's class loader first.
        properties.put("org.osgi.framework.bootdelegation", "*");
        properties.put("osgi.parentClassloader", "app");
        EclipseStarter.setInitialProperties(properties);
        BundleContext context = EclipseStarter.startup(new String[] {"-clearPersistedState"}, null);
        // Lazy activation never fires for classes of the app class loader: start every bundle
        // after the bundles it is wired to, the early ones first.
        Set<Bundle> started = new HashSet<Bundle>();
        for (String name : List.of("org.apache.felix.scr", "org.eclipse.equinox.common", "org.eclipse.equinox.event", "org.eclipse.core.runtime", "")) {
            for (Bundle bundle : context.getBundles()) {
                if (name.isEmpty() || name.equals(bundle.getSymbolicName())) {
                    start(bundle, started);
                }
            }
        }
        context.registerService(IApplicationContext.class, applicationContext(), null);
        
        application = new Thread(() -> new Application().start(null));
        application.start();
        for (long deadline = System.currentTimeMillis() + 60000; view("Other") == null; Thread.sleep(100)) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("the views did not open");
            }
        }
    }
    
    @AfterClass
    public static void stopProgram() throws Exception {
        display.syncExec(() -> PlatformUI.getWorkbench().close());
        application.join(10000);
        EclipseStarter.shutdown();
        server.destroy();
    }
    
    /**
     * Runs the call on the display thread and returns its result; what it throws, assertion
     * errors too, is thrown here.
     */
    @SuppressWarnings("unchecked")
    protected static <T> T ui(SwtCallable<T, Exception> call) throws Exception {
        Object[] result = new Object[2];
        display.syncExec(() -> {
            try {
                result[0] = call.call();
            } catch (Throwable t) {
                result[1] = t;
            }
        });
        if (result[1] instanceof Exception) {
            throw (Exception)result[1];
        } else if (result[1] != null) {
            throw (Error)result[1];
        }
        return (T)result[0];
    }
    
    /**
     * Waits up to ten seconds for the condition, checked on the display thread.
     */
    protected static void waitFor(String what, SwtCallable<Boolean, Exception> condition) throws Exception {
        for (long deadline = System.currentTimeMillis() + 10000; !ui(condition); Thread.sleep(50)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }
    
    /**
     * Types a line on the stand-in's standard input, as the phone system would act by itself.
     */
    protected static void serverDoes(String line) {
        serverInput.println(line);
    }
    
    /**
     * The open held calls view of the profile, or null.
     */
    protected static HeldCallsView view(final String profile) throws Exception {
        if ((display = Display.findDisplay(application)) == null || !PlatformUI.isWorkbenchRunning()) {
            return null;
        }
        return ui(() -> {
            IViewReference reference = PlatformUI.getWorkbench().getActiveWorkbenchWindow() == null ? null
                    : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findViewReference(Perspective.HELD_CALLS_VIEW_ID, profile);
            return reference == null ? null : (HeldCallsView)reference.getView(true);
        });
    }
    
    /**
     * The view's own table.
     */
    protected static CustomTable table(HeldCallsView view) throws Exception {
        return (CustomTable)field(view, "table", HeldCallsView.class);
    }
    
    /**
     * Each row's name, number and note, joined by "|".
     */
    protected static List<String> rows(HeldCallsView view) throws Exception {
        return ui(() -> Arrays.stream(table(view).getViewer().getTable().getItems())
                .map(item -> item.getText(0) + "|" + item.getText(1) + "|" + item.getText(2)).collect(Collectors.toList()));
    }
    
    /**
     * Sends a mouse event to the table, inside the cell of the row whose name is given.
     */
    protected static void mouse(HeldCallsView view, String name, int column, int type, int button) throws Exception {
        ui(() -> {
            Table table = table(view).getViewer().getTable();
            Event event = new Event();
            for (TableItem item : table.getItems()) {
                if (item.getText(0).equals(name)) {
                    event.x = item.getBounds(column).x + 2;
                    event.y = item.getBounds(column).y + 2;
                }
            }
            event.button = button;
            table.notifyListeners(type, event);
            return null;
        });
    }
    
    protected static Object field(Object object, String name, Class<?> owner) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
    
    private static void start(Bundle bundle, Set<Bundle> started) throws BundleException {
        if (bundle.getBundleId() == 0 || !started.add(bundle)) {
            return;
        }
        BundleWiring wiring = bundle.adapt(BundleWiring.class);
        if (wiring != null) {
            for (BundleWire wire : wiring.getRequiredWires(null)) {
                start(wire.getProvider().getBundle(), started);
            }
        }
        if (bundle.getHeaders().get("Fragment-Host") == null) {
            bundle.start(Bundle.START_TRANSIENT);
        }
    }
    
    /**
     * The workbench reads its arguments from the application context that a launch would give.
     */
    private static IApplicationContext applicationContext() {
        return new IApplicationContext() {
            @Override public Map<String, Object> getArguments() { return Map.of(APPLICATION_ARGS, new String[] {"-persistState", "false"}); }
            @Override public void applicationRunning() { }
            @Override public String getBrandingApplication() { return null; }
            @Override public String getBrandingName() { return null; }
            @Override public String getBrandingDescription() { return null; }
            @Override public String getBrandingId() { return null; }
            @Override public String getBrandingProperty(String key) { return null; }
            @Override public Bundle getBrandingBundle() { return null; }
            @Override public void setResult(Object result, IApplication application) { }
        };
    }
}
