package com.evleren.operatorpanel.heldcallsplugin;

import java.util.List;
import java.util.Optional;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.namespace.HostNamespace;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;

/**
 * In the tests every class comes from the application class loader, so FrameworkUtil finds no
 * bundle for a class by itself: this maps a class to the installed bundle (or a fragment's host)
 * whose jar or directory has the same name as the class's code source.
 */
public class ClasspathBundleHelper implements FrameworkUtilHelper {
    @Override
    public Optional<Bundle> getBundle(Class<?> classFromBundle) {
        if (EclipseStarter.getSystemBundleContext() == null || classFromBundle.getProtectionDomain().getCodeSource() == null) {
            return Optional.empty();
        }
        String name = lastSegment(classFromBundle.getProtectionDomain().getCodeSource().getLocation().toString());
        
        for (Bundle bundle : EclipseStarter.getSystemBundleContext().getBundles()) {
            if (lastSegment(bundle.getLocation()).equals(name)) {
                BundleWiring wiring = bundle.adapt(BundleWiring.class);
                List<BundleWire> hosts = wiring == null ? List.of() : wiring.getRequiredWires(HostNamespace.HOST_NAMESPACE);
                return Optional.of(hosts.isEmpty() ? bundle : hosts.get(0).getProvider().getBundle());
            }
        }
        return Optional.empty();
    }
    
    private static String lastSegment(String location) {
        String path = location.endsWith("/") ? location.substring(0, location.length() - 1) : location;
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
