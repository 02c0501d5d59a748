/*
 * Probes the device for signs of an emulator or an altered system and reports the first finding as
 * a short label string. detectEmulator runs a fixed chain of tests over Build fields, netcfg
 * output, installed packages, marker files, proc files, system properties and the current call
 * stack. When none of them hits, it falls back to a combined label built from market, su, test-key
 * and serial findings. Two static flags keep positive stack scans, so a hit seen by initDetection
 * still counts in later calls made from other stacks. initDetection also records its own call
 * stack in stackTrace.
 */
package com.cyvanor.canasta.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cyvanor.canasta.MainActivity;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class EmulatorDetector {

   /**
    * Once a stack scan sets this flag, isXposedInstalled returns true without scanning again;
    * nothing resets it.
    */
   private static boolean xposedFound = false;
   /**
    * Plays the same role for isDoubleAgent.
    */
   private static boolean doubleAgentFound = false;
   /**
    * Null until buildStackTrace runs; after that it is never empty.
    */
   public static String stackTrace;

   /**
    * Reads at most the first 1024 bytes of each file, so a marker past that point is missed. An
    * unreadable file leaves the buffer zeroed and cannot match.
    */
   private static boolean hasGoldfishDrivers () {
      boolean found = false;
      int driverIndex;
      File[] driverFiles = {
            new File ("/proc/tty/drivers"),
            new File ("/proc/cpuinfo")};
      for (driverIndex = 0; driverIndex < driverFiles.length; driverIndex++) {
         File driverFile = driverFiles[driverIndex];
         if (driverFile.exists() && driverFile.canRead()) {
            byte[] data = new byte[1024];
            try {
               InputStream is = new FileInputStream(driverFile);
               is.read(data);
               is.close();
            } catch (Exception e) {
            }

            String content = new String(data);
            if (content.contains("goldfish"))
               found = true;
         }
      }
      return found;
   }

   /**
    * Runs netcfg and returns "WrongIP" when one line names wlan0, tunl0 or eth0 together with
    * 10.0.2.15. If the command fails to start or run, the output stays empty and the result is
    * null.
    */
   private static String checkNetcfgIp () {
      StringBuilder netcfgOutput = new StringBuilder();
      String output;

      try {
         final Process process = new ProcessBuilder()
               .command ("/system/bin/netcfg")
               .directory (new File ("/system/bin/"))
               .redirectErrorStream (true)
               .start ();

         InputStream in = process.getInputStream ();
         byte[] result = new byte[1024];
         int len;
         while ((len = in.read (result)) > 0)
            netcfgOutput.append (new String (result, 0, len));
         in.close ();
      } catch (Exception e) {
      }

      output = netcfgOutput.toString ();
      if (output != null && ! output.isEmpty()) {
         String[] lines = output.split("\n");
         for (String line : lines) {
            if ((line.contains("wlan0") || line.contains("tunl0") || line.contains("eth0"))
                  && line.contains("10.0.2.15")) {
               return "WrongIP";
            }
         }
      }

      return null;
   }

   /**
    * True only when the package has a launch intent that resolves to at least one activity, so a
    * package with no launcher entry counts as absent.
    */
   private static boolean isPackageInstalled (Context context, String packageName) {
      PackageManager pm = context.getPackageManager ();
      Intent intent = pm.getLaunchIntentForPackage (packageName);
      return ((intent != null) && ! pm.queryIntentActivities (intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty ());
   }

   /**
    * Stops at the first path that exists. Relative names resolve against the process working
    * directory.
    */
   private static boolean anyFileExists (String[] names) {
      boolean exists = false;
      for (String name : names) {
         File file = new File (name);
         if (file.exists()) {
            exists = true;
            break;
         }
      }
      return exists;
   }

   private static int countQemuProperties () {
      int qemuProps = 0;
      // pairs of property name and expected value (null: any value counts)
      String[] stringTable = {
            "init.svc.qemud", null,
            "init.svc.qemu-props", null,
            "qemu.hw.mainkeys", null,
            "qemu.sf.fake_camera", null,
            "qemu.sf.lcd_density", null,
            "ro.bootloader", "unknown",
            "ro.bootmode", "unknown",
            "ro.hardware", "goldfish",
            "ro.kernel.android.qemud", null,
            "ro.kernel.qemu.gles", null,
            "ro.kernel.qemu", "1",
            "ro.product.device", "generic",
            "ro.product.model", "sdk",
            "ro.product.name", "sdk",
            "ro.serialno", null
      };

      // Each pass consumes two entries, the name and then the expected value, so the table must
      // keep an even length. A null expected value counts any non-null property; a string counts
      // when the property contains it. getSystemProperty returns null from API O on, so the count
      // is 0 there.
      for (int i=0; i < stringTable.length;) {
         String key = stringTable[i++];
         String value = getSystemProperty (key);
         String keyMatch = stringTable[i++];
         if (keyMatch == null && value != null) {
            qemuProps++;
         }
         if (keyMatch != null && value != null && value.contains (keyMatch)) {
            qemuProps++;
         }
      }
      return qemuProps;
   }

   @SuppressLint("HardwareIds")
   public static String detectEmulator (Context context) {
      try {
         if (isXposedInstalled (context))
            return "Xpose";
         // Later in the chain, the X86Props label appends the property count (for example
         // "X86Props6") and needs at least 5 properties plus one x86 marker file. FakeDNS needs a
         // raw battery level of 50 and a DNS server starting with 10.0.
         if (Build.MODEL.contains ("google_sdk"))
            return "google_sdk";
         else if (Build.MODEL.contains ("AndyOS") || Build.PRODUCT.contains ("AndyOS") || Build.BRAND.contains ("AndyOS") || Build.DEVICE.contains ("AndyOS"))
            return "Andy";
         else if (Build.MODEL.toLowerCase ().contains ("windroy") || Build.PRODUCT.toLowerCase ().contains ("windroy") || Build.BRAND.toLowerCase ().contains ("windroy") || Build.DEVICE.toLowerCase ().contains ("windroy"))
            return "Windroy";
         else if (Build.DEVICE.equals ("DuOS") || Build.PRODUCT.equals ("duos_native"))
            return "DuOS";
         else if (Build.MODEL.toLowerCase ().contains ("droid4x"))
            return "droid4x";
         else if (Build.MODEL.contains ("Emulator"))
            return "Emulator";
         else if (Build.MODEL.contains ("Android SDK built for x86"))
            return "SDK";
         else if (Build.MANUFACTURER.contains ("Genymotion"))
            return "Genymotion";
         else if (Build.HARDWARE.equals ("goldfish"))
            return "goldfish";
         else if (Build.HARDWARE.equals ("vbox86"))
            return "vbox86";
         else if (Build.PRODUCT.equals ("sdk"))
            return "sdk";
         else if (Build.PRODUCT.equals ("google_sdk"))
            return "google_sdk";
         else if (Build.PRODUCT.equals ("sdk_x86"))
            return "sdk_x86";
         else if (Build.PRODUCT.equals ("vbox86p"))
            return "vbox86p";
         else if (Build.BOARD.toLowerCase ().contains ("nox") || Build.BOOTLOADER.toLowerCase ().contains ("nox") || Build.HARDWARE.toLowerCase ().contains ("nox") || Build.PRODUCT.toLowerCase ().contains ("nox"))
            return "nox";
         else if (Build.FINGERPRINT.startsWith ("generic"))
            return "generic";
         else if (Build.BRAND.startsWith ("generic") && Build.DEVICE.startsWith ("generic"))
            return "generic2";
         else if (checkNetcfgIp () != null)
            return checkNetcfgIp ();
         else if (isPackageInstalled (context, "com.google.android.launcher.layouts.genymotion"))
            return "GenyClasses";
         else if (isPackageInstalled (context, "com.bluestacks")
               || isPackageInstalled (context, "com.bluestacks.appmart")
               || isPackageInstalled (context, "com.bluestacks.settings"))
            return "BluestacksClasses";
         else if (isPackageInstalled (context, "com.uncube.account")
               && getSystemProperty ("status.battery.level_raw") != null && getSystemProperty ("status.battery.level_raw").equals ("50"))
            return "BluestacksClasses";
         else if (isPackageInstalled (context, "com.microvirt.installer")
               || isPackageInstalled (context, "com.microvirt.guide")
               || isPackageInstalled (context, "com.microvirt.tools")
               || isPackageInstalled (context, "com.microvirt.download")
               || isPackageInstalled (context, "com.microvirt.memuime")
               || isPackageInstalled (context, "com.microvirt.launcher"))
            return "MemuClasses";
         else if (isPackageInstalled (context, "com.bignox.app") || isPackageInstalled (context, "com.vphone.helper"))
            return "NoxClasses";
         else if (isPackageInstalled (context, "com.android.ld.appstore"))
            return "LDPlayerClasses";
         else if (anyFileExists (new String[]{"/dev/socket/genyd", "/dev/socket/baseband_genyd"}))
            return "GenyFiles";
         else if (anyFileExists (new String[]{"fstab.andy", "ueventd.andy.rc"}))
            return "AndyFiles";
         else if (anyFileExists (new String[]{"fstab.nox", "init.nox.rc", "ueventd.nox.rc"}))
            return "NoxFiles";
         else if (anyFileExists (new String[]{"/dev/socket/qemud", "/dev/qemu_pipe"}))
            return "PipeFiles";
         else if (anyFileExists (new String[]{"sdcard/Android/data/com.bluestacks.home", "mnt/windows/BstSharedFolder"}))
            return "BluestacksFiles";
         else if (hasGoldfishDrivers ())
            return "EmuDrivers";
         else if ((countQemuProperties () >= 5) && anyFileExists (new String[]{"ueventd.android_x86.rc", "x86.prop", "ueventd.ttVM_x86.rc", "init.ttVM_x86.rc", "fstab.ttVM_x86", "fstab.vbox86", "init.vbox86.rc", "ueventd.vbox86.rc"}))
            return "X86Props" + countQemuProperties ();
         else if (getSystemProperty ("status.battery.level_raw") != null && getSystemProperty ("status.battery.level_raw").equals ("50")
               && getSystemProperty ("net.dns1") != null && getSystemProperty ("net.dns1").startsWith ("10.0."))
            return "FakeDNS";
         else if (isDoubleAgent ())
            return "Parallel";
         else {
            // Reached only when no earlier test hit. "NoMarket" is set when none of the listed
            // market packages is installed, then replaced by "Root" or, failing that, by
            // "TestKeys".
            String result = null;
            if (! isPackageInstalled (context, "com.android.vending")
                  && ! isPackageInstalled (context, "com.google.market")
                  && ! isPackageInstalled (context, "com.android.vending"))
               result = "NoMarket";
            if (hasSuBinary ())
               result = "Root";
            else if (hasTestKeys ())
               result = "TestKeys";
            // A serial is reported only if it is non-empty, differs from Build.SERIAL, is not
            // "unknown" in any letter case and does not start with 0123456789. With result "Root"
            // and serial ABC the label is "Root|ABC|Fake:"; with no result it is "ABC|Fake:".
            String serialNumber = getSystemProperty ("ro.boot.serialno");
            if (! (serialNumber == null || serialNumber.isEmpty () || serialNumber.equals (Build.SERIAL) || serialNumber.equalsIgnoreCase ("unknown") || serialNumber.startsWith ("0123456789")))
               return (result != null ? result + "|" : "") + serialNumber + "|Fake:";
            // This second property is read only when the first one was rejected.
            serialNumber = getSystemProperty ("ro.serialno");
            if (! (serialNumber == null || serialNumber.isEmpty () || serialNumber.equals (Build.SERIAL) || serialNumber.equalsIgnoreCase ("unknown") || serialNumber.startsWith ("0123456789")))
               return (result != null ? result + "|" : "") + serialNumber + "|Fake:";
            return result;
         }
      } catch (Exception e) {
         return e.toString ();
      }
   }

   /**
    * Calls SystemProperties.get through reflection; the receiver passed to invoke is ignored
    * because the method is static. From API O on, and on any reflection failure, the result is
    * null.
    */
   private static String getSystemProperty (String key) {
      String property = null;

      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
         try {
            Class<?> spClass = Class.forName ("android.os.SystemProperties");
            Method method = spClass.getMethod ("get", String.class);
            property = (String) method.invoke (spClass, key);
         } catch (Exception e) {
         }
      }

      return property;
   }

   /**
    * Called for its side effects: the two stack scans set their flags if markers are on the
    * current stack, and buildStackTrace stores that stack. Exceptions are dropped.
    */
   public static void initDetection (Context context) {
      try {
         isXposedInstalled (context);
         isDoubleAgent ();
         buildStackTrace ();
      } catch (Exception e) {
      }
   }

   /**
    * Looks for a file named su in each directory on PATH and returns at the first match.
    */
   private static boolean hasSuBinary () {
      String file = "su";
      String paths = System.getenv ("PATH");
      for (String path : paths.split (":"))
         if (new File (path, file).exists ())
            return true;
      return false;
   }

   private static boolean hasTestKeys () {
      String tags = Build.TAGS;
      return (tags != null && tags.contains ("test-keys"));
   }

   /**
    * Turns the current stack into a string, outermost frame first, joined by ">". Frames of the
    * listed classes are skipped until another frame has been kept, and after that each one adds a
    * bare ">". Frames buildStackTrace, initDetection, Foo.run, MainActivity.onCreate,
    * Activity.performCreate, from inner to outer, give ">>Foo.run(...)>".
    */
   private static void buildStackTrace () {
      final StackTraceElement[] stack = new Exception().getStackTrace();
      List<String> beginStackElements = Arrays.asList (new String[] {
            "android.app.Activity",
            "android.app.ActivityThread",
            "android.app.Instrumentation",
            "android.app.servertransaction.LaunchActivityItem",
            "android.app.servertransaction.TransactionExecutor",
            "android.app.servertransaction.ActivityRelaunchItem",
            "android.os.Handler",
            "android.os.Looper",
            "com.android.internal.os.RuntimeInit",
            "com.android.internal.os.Zygote",
            "com.android.internal.os.ZygoteInit",
            "dalvik.system.NativeStart",
            "java.lang.reflect.Method",
            EmulatorDetector.class.getName(),
            MainActivity.class.getName()
      });
      stackTrace = "";
      for (StackTraceElement element: stack ) {
         String stackClass = element.getClassName ();
         // Nested and anonymous class names are cut at the first '$', so MainActivity$1 matches
         // MainActivity. A name that starts with '$' is left whole.
         if (stackClass != null && stackClass.indexOf ('$') > 0)
            stackClass = stackClass.substring (0, stackClass.indexOf ('$'));
         if (stackClass != null && beginStackElements.contains (stackClass)) {
            if (stackTrace.isEmpty ()) {
               continue;
            }
            stackTrace = ">" + stackTrace;
         } else {
            stackTrace = element.toString () + ">" + stackTrace;
         }
      }
      if (stackTrace.isEmpty()) {
         stackTrace = ">";
      }
   }

   // swaps the characters inside every second group of four
   private static String descramble (String scrambledString) {
      String normalString = "";
      for (int i = 0; i < scrambledString.length(); i++) {
         // Indexes in even-numbered groups of four map to themselves, while odd groups are read in
         // mirror order: indexes 4,5,6,7 take the characters at 7,6,5,4.
         int charIndex = ((i / 4) % 2) == 0? i : i + 3 - i % 4 * 2;
         // In a short final odd group the mirrored index can fall past the end, and that character
         // then stays in place. For length 14, indexes 12 and 13 keep their own characters.
         if (charIndex < scrambledString.length ()) {
            normalString += scrambledString.charAt (charIndex);
         } else {
            normalString += scrambledString.charAt (i);
         }
      }
      return normalString;
   }

   /**
    * Scans the current call stack for a class or file name containing "doubleagent". A hit is kept
    * in doubleAgentFound; a miss is checked again on the next call.
    */
   private static boolean isDoubleAgent () {
      if (doubleAgentFound)
         return true;
      final StackTraceElement[] stack = new Exception().getStackTrace();
      for (StackTraceElement stackTraceElement : stack) {
         if ((stackTraceElement.getClassName () != null && stackTraceElement.getClassName ().contains ("doubleagent")) ||
               (stackTraceElement.getFileName () != null && stackTraceElement.getFileName ().contains ("doubleagent"))) {
            doubleAgentFound = true;
            return true;
         }
      }
      return false;
   }

   /**
    * Runs the same stack scan as isDoubleAgent, using the descrambled name as the marker. If a jar
    * with that name exists in /system/framework, the method loads it with the app's private "dex"
    * directory for optimized output and tries to load the class of that name, treating any
    * Throwable as false. Only a stack hit sets xposedFound, so the jar check is repeated on every
    * call.
    */
   public static boolean isXposedInstalled (Context context) {
      if (xposedFound)
         return true;
      String xposed = descramble("XposrBdeidge");
      final StackTraceElement[] stack = new Exception().getStackTrace();
      for (StackTraceElement stackTraceElement : stack) {
         if ((stackTraceElement.getClassName () != null && stackTraceElement.getClassName ().contains (xposed)) ||
               (stackTraceElement.getFileName () != null && stackTraceElement.getFileName ().contains (xposed))) {
            xposedFound = true;
            return true;
         }
      }
      try {
         final File xposedBridgePath = new File ("/system/framework/" + xposed + ".jar");
         if (xposedBridgePath.exists()) {
            final File optimizedDirectory = context.getDir("dex", 0);
            final DexClassLoader xposedJarClassLoader = new DexClassLoader (xposedBridgePath.getPath(), optimizedDirectory.getPath(), null, ClassLoader.getSystemClassLoader());
            // loadClass throws when the class is absent, and the catch turns that into false.
            final Class xposedBridgeClass = xposedJarClassLoader.loadClass("de.robv.android.xposed." + xposed);
            if (xposedBridgeClass != null)
               return true;
         }
      } catch (final Throwable e) {
         return false;
      }
      return false;
   }}
