/*
 * Runs app components that implement the androidx.startup Initializer contract.
 * discoverAndInitialize reads the meta-data of the InitializationProvider entry in the manifest.
 * It keeps each key whose value is the startup marker string and whose class implements
 * Initializer, then initializes them all. doInitialize builds each component after its
 * dependencies, depth first, and caches the result in initialized. getOrInitialize returns that
 * cached result to later callers, or creates the component under LOCK.
 */
package app.startup;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.startup.InitializationProvider;
import androidx.startup.Initializer;
import androidx.startup.StartupException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.tracing.Trace;

public final class AppInitializer {
   public static final Object LOCK = new Object();
   /**
    * Volatile, so the unlocked first check sees a fully built instance. The second check inside
    * the lock stops two threads from each creating one.
    */
   public static volatile AppInitializer instance;
   public final Context appContext;
   public final Set<Class<?>> discovered;
   public final Map<Class<?>, Object> initialized;

   public AppInitializer(Context context) {
      this.appContext = context.getApplicationContext();
      this.discovered = new HashSet();
      this.initialized = new HashMap();
   }

   public static AppInitializer getInstance(Context context) {
      if (instance == null) {
         Object lock = LOCK;
         synchronized (lock) {
            if (instance == null) {
               instance = new AppInitializer(context);
            }
         }
      }

      return instance;
   }

   public void discoverAndInitialize() {
      try {
         Trace.beginSection("Startup");
         ComponentName provider = new ComponentName(this.appContext.getPackageName(), InitializationProvider.class.getName());
         // 128 is PackageManager.GET_META_DATA, which makes the provider info carry its meta-data
         // bundle. A missing provider becomes a StartupException.
         Bundle metadata = this.appContext.getPackageManager().getProviderInfo(provider, 128).metaData;
         this.discoverComponents(metadata);
      } catch (PackageManager.NameNotFoundException e) {
         throw new StartupException(e);
      } finally {
         Trace.endSection();
      }

   }

   public void discoverComponents(Bundle metadata) {
      String startupKey = this.appContext.getString(StartupStrings.metaDataKey);
      // Without meta-data nothing is discovered or initialized.
      if (metadata != null) {
         try {
            HashSet<Class<?>> initializing = new HashSet();

            for (String key : metadata.keySet()) {
               // A class that does not implement Initializer is skipped. A key name that cannot be
               // loaded as a class throws a StartupException.
               if (startupKey.equals(metadata.getString(key, null))) {
                  Class<?> component = Class.forName(key);
                  if (Initializer.class.isAssignableFrom(component)) {
                     this.discovered.add(component);
                  }
               }
            }

            for (Class<?> component : this.discovered) {
               this.doInitialize(component, initializing);
            }
         } catch (ClassNotFoundException e) {
            throw new StartupException(e);
         }
      }

   }

   public Object getOrInitialize(Class<?> component) {
      synchronized (LOCK) {
         Object result = this.initialized.get(component);
         if (result == null) {
            result = this.doInitialize(component, new HashSet());
         }

         return result;
      }
   }

   public final Object doInitialize(Class<?> component, Set<Class<?>> initializing) {
      boolean tracing = Trace.isEnabled();
      Object result;
      try {
         if (tracing) {
            Trace.beginSection(component.getSimpleName());
         }

         // A component that is already being initialized higher up the chain means a dependency cycle
         if (initializing.contains(component)) {
            throw new IllegalStateException(String.format("Cannot initialize %s. Cycle detected.", component.getName()));
         }

         if (!this.initialized.containsKey(component)) {
            // The set tracks the current chain. If A depends on B and B depends on A, B's call
            // reaches A again and the check above throws. The catch in B's call then wraps that
            // error in a StartupException.
            initializing.add(component);

            try {
               Initializer initializer = (Initializer) component.getDeclaredConstructor().newInstance();
               List dependencies = initializer.dependencies();
               if (!dependencies.isEmpty()) {
                  for (Class<?> dependency : (List<Class<?>>) dependencies) {
                     if (!this.initialized.containsKey(dependency)) {
                        this.doInitialize(dependency, initializing);
                     }
                  }
               }

               result = initializer.create(this.appContext);
               initializing.remove(component);
               // A component leaves the chain only after create succeeds, and its cached result
               // lets later requests skip creation.
               this.initialized.put(component, result);
            } catch (Throwable e) {
               throw new StartupException(e);
            }
         } else {
            result = this.initialized.get(component);
         }
      } finally {
         Trace.endSection();
      }

      return result;
   }

   public Object getComponent(Class<?> component) {
      return this.getOrInitialize(component);
   }

   public boolean isDiscovered(Class<?> component) {
      // True only for components found in the manifest, not for those created on demand through
      // getOrInitialize.
      return this.discovered.contains(component);
   }
}
