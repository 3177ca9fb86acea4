/*
 * Collects device facts into public static fields in two phases. init reads the application
 * properties and the platform string, maps the string to a numeric model code and derives series
 * flags, platform id, text size, insets and soft-key codes from that code. initDevice, run once
 * rawWidth and rawHeight are known, refines the model by screen size, derives the flags again,
 * corrects screenWidth and screenHeight, then probes location sources, audio, PIM, file access and
 * a device identifier before setting initialized. The hundreds digit of the model code selects the
 * group flag, and ranges within it select the finer flags.
 */
package app.device;

import app.device.AUDIO.Audio;
import app.device.GPS.GpsLocator;
import app.device.UI.FontRenderer;
import javax.microedition.media.Manager;

public final class DeviceInfo {
  public static String platformName;
  public static String platformVersion = "";
  public static String appName;
  public static String appVersion = "";
  public static String rawImei = "";
  public static String imei = "";
  public static String locale;
  public static String country = "";
  public static String language = "";
  public static String gpsDeviceId;
  public static int screenWidth;
  public static int screenHeight;
  public static int rawWidth;
  public static int rawHeight;
  public static int colorCount;
  /**
   * Group flags, one per hundreds digit of deviceModel; detectSeries only ever sets them to true.
   */
  public static boolean isSeries1x;
  public static boolean isSeries2x;
  public static boolean isSeries3x;
  public static boolean isSeries4x;
  public static boolean isSeries5x;
  public static boolean isSeries12xBase;
  public static boolean isSeries15xBase;
  public static boolean isSeries17x;
  public static boolean isSeries18x;
  public static boolean isSeries31x;
  public static boolean isSeries12x;
  public static boolean isSeries15x;
  public static boolean isSeries310;
  public static boolean isSeriesN;
  public static boolean isLargeSeries;
  public static boolean isLargeScreen;
  public static boolean isHighRes;
  public static boolean needsScaling;
  public static boolean legacyDevice;
  public static boolean useCompactLayout;
  public static boolean useLargeLayout;
  public static boolean hasUiFeature;
  public static boolean hasAudioFeature;
  public static boolean hasTouch;
  public static boolean hasFullKeypad;
  public static boolean hasGps;
  public static boolean hasSerialPort;
  public static boolean hasLocationApi;
  public static boolean hasExtIo;
  public static boolean hasPim;
  public static boolean hasFileConnection;
  public static boolean hasSms;
  public static boolean hasAlphaBlend;
  public static boolean hasNoSplitLayout;
  public static boolean isSpecialDevice;
  public static boolean swapDimensions;
  public static boolean isMidp2;
  public static boolean isSpecialSeries;
  public static boolean isEmulated;
  public static boolean isNokia6600;
  public static boolean isE61;
  public static boolean isN70;
  public static boolean isN90;
  public static boolean isChinaBuild;
  public static boolean isWindowsXp;
  public static boolean isBlackBerry;
  public static boolean isSimulator;
  public static boolean isSpecialPlatform;

  public static int textSize = 0;
  public static int rightInset = 0;
  public static int leftInset = 0;

  public static int audioCapability;

  // -99999 marks a value that is not set for the device
  public static int leftSoftKey = -99999;
  public static int centerSoftKey = -99999;
  public static int rightSoftKey = -99999;
  public static int selectKey = -99999;
  public static int clearKey = -99999;
  public static int sendKey = -99999;
  public static int endKey = -99999;
  public static int fireKey = -99999;
  public static boolean forceRepaint;
  public static String deviceLabel = "";

  /**
   * Chosen in detectSeries from 1 to 7; getPlatformName names 1 to 6 and returns null for any
   * other value.
   */
  public static int platformId;
  /**
   * Model code from detectModelFromPlatform, possibly replaced in refineModel; 0 when the platform
   * string is missing or matches nothing.
   */
  public static int deviceModel;

  public static boolean initialized = false;

  private static void adjustScreenSize() {
    // A 176 by 144 screen is given height 208. This runs before the swap, so the swap sees the
    // corrected height.
    if (screenWidth == 176 && screenHeight == 144) {
      screenHeight = 208;
    }

    // Model 185 is made landscape, so 240 by 320 becomes 320 by 240.
    if (swapDimensions && screenHeight > screenWidth) {
      int tmp = screenWidth;
      screenWidth = screenHeight;
      screenHeight = tmp;
    }

    // On models 600, 901, 902 and 903 any width of 240 or more becomes a fixed 240 by 320.
    if (isSimulator || isWindowsXp) {
      if (screenWidth >= 240) {
        screenWidth = 240;
        screenHeight = 320;
      }
    }

    // Only models 311, 310 and 501 are corrected for these two sizes; every other model keeps
    // them.
    if ((screenWidth == 208 && screenHeight == 173) || (screenWidth == 208 && screenHeight == 253)) {
      switch (deviceModel) {
      case 311:
        screenHeight = 253;
        return;
      case 310:
      case 501:
        screenHeight = 320;
        return;
      }
    }
  }

  private static void detectAudio() {
    boolean soundSupported = false;
    try {
      // A null protocol asks for the content types of all protocols; a missing API or any error
      // leaves soundSupported false.
      soundSupported = Manager.getSupportedContentTypes(null) != null;
    } catch (Throwable e) {
    }
    // When neither holds, audioCapability and hasAudioFeature keep their earlier values.
    if (soundSupported || isSpecialDevice) {
      audioCapability = Audio.getInstance().getCapability();
      hasAudioFeature = Audio.getInstance().isSupported();
    }
  }

  private static void detectUi() {
    hasUiFeature = FontRenderer.needsFallback('\u59ae');
  }

  private static void detectLocationSources() {
    // the GPS probe is skipped on these models
    switch (deviceModel) {
    case 0:
    case 50:
    case 101:
    case 102:
    case 201:
    case 202:
    case 301:
    case 302:
    case 303:
    case 304:
    case 306:
    case 400:
    case 904:
      break;
    default:
      try {
        // A failing probe leaves hasGps as it was.
        hasGps = GpsLocator.isSupported();
      } catch (Throwable e) {
      }
    }
    if (hasGps) {
      gpsDeviceId = GpsLocator.getDeviceId();
    }

    // These two only test that the system properties exist.
    hasSerialPort = System.getProperty("microedition.commports") != null;
    hasLocationApi = System.getProperty("microedition.location.version") != null;
    // isSpecialSeries is set here, during initDevice, not in detectSeries.
    isSpecialSeries = deviceModel == 205 || deviceModel == 502;
    // Non-short-circuit ORs of flags already computed above, so any one source is enough.
    hasExtIo = hasGps | hasSerialPort | hasLocationApi;
  }

  private static void detectImei() {
    // The properties are tried in this order and the first non-null one wins. If none is found,
    // rawImei is the empty string. This needs hasGps, so detectLocationSources runs first.
    String sonyImei;
    if ((sonyImei = System.getProperty("com.sonyericsson.imei")) == null)
      sonyImei = System.getProperty("com.sonyericsson.IMEI");
    if (sonyImei == null)
      sonyImei = System.getProperty("com.siemens.IMEI");
    if (sonyImei == null)
      sonyImei = System.getProperty("phone.imei");
    if (sonyImei == null)
      sonyImei = System.getProperty("IMEI");
    if (sonyImei == null && hasGps)
      sonyImei = GpsLocator.getDeviceId();
    if (sonyImei == null)
      sonyImei = "";
    rawImei = sonyImei;
    // imei is the uppercased raw value passed through Util.filterUpperAlnum; rawImei keeps the
    // original.
    imei = Util.filterUpperAlnum(rawImei.toUpperCase());
  }

  private static void detectMidpVersion() {
    String profiles = System.getProperty("microedition.profiles");
    if (profiles != null) {
      // If the property is missing, isMidp2 keeps its earlier value.
      isMidp2 = profiles.indexOf("MIDP-2.0") >= 0;
    }
  }

  private static void detectSeries() {
    // Model 159 gives group 1 and 501 gives group 5. These cases only set flags to true, so a
    // group flag from the first call stays set after refineModel changes the model.
    switch (deviceModel / 100) {
    case 1:
      isSeries1x = true;
      break;
    case 2:
      isSeries2x = true;
      break;
    case 3:
      isSeries3x = true;
      break;
    case 4:
      isSeries4x = true;
      break;
    case 5:
      isSeries5x = true;
      break;
    }

    isSeries12xBase = deviceModel >= 120 && deviceModel < 150;
    isSeries17x = deviceModel >= 170 && deviceModel < 180;
    isSeries31x = (deviceModel >= 310 && deviceModel < 319) || deviceModel == 501;
    isSeries15xBase = (deviceModel >= 150 && deviceModel < 170) || isSeries31x || deviceModel == 401;
    isSeries18x = deviceModel >= 180 && deviceModel < 190;
    isSimulator = deviceModel == 901 || deviceModel == 903 || deviceModel == 600;
    isWindowsXp = deviceModel == 902;
    isBlackBerry = deviceModel == 905;
    // First match wins; a model in none of these groups keeps the earlier platformId, which is 0
    // before any match. Model 501 falls in isSeries15xBase through isSeries31x and gets 2.
    if (isSeries12xBase) {
      platformId = 1;
    } else if (isSeries17x) {
      platformId = 4;
    } else if (isSeries15xBase) {
      platformId = 2;
    } else if (isSeries18x) {
      platformId = 3;
    } else if (isSimulator) {
      platformId = 5;
    } else if (isWindowsXp) {
      platformId = 6;
    } else if (isBlackBerry) {
      platformId = 7;
    }

    // For 159, isSeries15xBase and isSeriesN are true, so isSeries15x is false while isLargeSeries
    // and needsScaling are true.
    isSeriesN = deviceModel == 159 || deviceModel == 158 || isSeries18x;
    isSeries15x = deviceModel >= 150 && deviceModel < 180 && deviceModel != 151 && !isSeriesN;
    isSeries12x = isSeries12xBase;
    isN90 = deviceModel == 159;
    isN70 = deviceModel == 158;
    hasFullKeypad = deviceModel == 159;
    isLargeSeries = (deviceModel >= 150 && deviceModel < 180) || deviceModel == 401;
    // Reads isChinaBuild, which readAppProperties sets earlier in init.
    needsScaling = isLargeSeries || isSeries15x || ((isSeries15xBase || isSeries18x) && isChinaBuild);
    if (deviceModel == 501) {
      // Model 501 is excluded even when isSeries15xBase and isChinaBuild would set it.
      needsScaling = false;
    }

    isSpecialDevice = isSimulator;
    legacyDevice = isSeries15x || isSpecialDevice;
    isSeries310 = isSeries31x && deviceModel != 311;
    // isLargeScreen is set only in refineModel, so during init it is still false here; hasTouch
    // and useLargeLayout take their final values in the second call.
    hasTouch = isLargeScreen || isHighRes || deviceModel == 184;
    isE61 = deviceModel == 184;
    useLargeLayout = isLargeScreen;
    if (isSeries31x) {
      hasTouch = false;
      useCompactLayout = true;
    }

    isEmulated = isSimulator;
    isSpecialPlatform = isEmulated || isBlackBerry;
    swapDimensions = deviceModel == 185;
    isNokia6600 = deviceModel == 151;
    hasNoSplitLayout = !isSeries2x || deviceModel == 204;
    // Needs CMidlet.display to be set before this runs; more than 2 alpha levels counts as
    // blending support.
    hasAlphaBlend = CMidlet.display.numAlphaLevels() > 2;
    colorCount = CMidlet.display.numColors();

    // Reset so the second call does not keep the first call's values for a model that matches none
    // of the branches below.
    rightInset = 0;
    leftInset = 0;
    textSize = 0;

    // Example: a 176-wide screen in series 1 gets textSize and leftInset 20 and leaves rightInset 0.
    // The series 3 branches set rightInset instead and leave leftInset 0.
    if (isSeries1x || deviceModel == 401) {
      if (isLargeScreen) {
        textSize = 32;
        rightInset = 32;
      } else if (screenWidth <= 128) {
        textSize = 16;
        leftInset = 16;
      } else if (screenWidth <= 176) {
        textSize = 20;
        leftInset = 20;
      } else if (screenWidth >= 352) {
        textSize = 32;
        leftInset = 32;
      } else {
        textSize = 24;
        leftInset = 24;
      }
    } else if (isSeries31x) {
      if (isSeries310) {
        textSize = 11;
        rightInset = 11;
      }
    } else if (isSeries3x) {
      if (screenWidth <= 128) {
        textSize = 16;
        rightInset = 16;
      } else if (deviceModel == 307) {
        textSize = 32;
        rightInset = 32;
      } else if (screenWidth >= 240) {
        textSize = 26;
        rightInset = 26;
      } else {
        textSize = 20;
        rightInset = 20;
      }
    }

    // Each model group returns early. Keys not assigned in its branch keep -99999 or the value
    // from the earlier call.
    if (isSeries2x && deviceModel != 205) {
      // Group 2 models other than 205 use these codes; clearKey is -17 only for 204.
      leftSoftKey = -1;
      centerSoftKey = -26;
      rightSoftKey = -4;
      // selectKey copies centerSoftKey as it is now, so later changes to centerSoftKey do not carry over.
      selectKey = centerSoftKey;
      clearKey = deviceModel == 204 ? -17 : -9;
      sendKey = -11;
      return;
    }
    // Model 312 lies in the isSeries31x range, so it is tested first to get its own keys; it
    // leaves sendKey, clearKey and endKey unchanged.
    if (deviceModel == 312) {
      leftSoftKey = -7;
      centerSoftKey = -5;
      rightSoftKey = -6;
      selectKey = centerSoftKey;
      return;
    }
    // Model 501 ends here, so it never reaches the isSeries5x branch although its group is 5.
    if (isSeries31x) {
      leftSoftKey = -6;
      centerSoftKey = -5;
      rightSoftKey = -8;
      selectKey = centerSoftKey;
      sendKey = -7;
      endKey = -9;
      if (deviceModel == 501) {
        leftSoftKey = -10;
        rightSoftKey = -11;
      }
      return;
    }
    // Model 901 uses its own codes and sets centerSoftKey back to -99999.
    if (deviceModel == 901) {
      leftSoftKey = -12345678;
      centerSoftKey = -99999;
      rightSoftKey = -12345679;
      selectKey = 13;
      return;
    }
    // Reached by group 5 models other than 501, such as 500 and 502; clearKey is reset to unset
    // explicitly.
    if (isSeries5x) {
      leftSoftKey = -21;
      centerSoftKey = -20;
      rightSoftKey = -22;
      selectKey = centerSoftKey;
      clearKey = -99999;
      sendKey = -10;
      endKey = -23;
    } else {
      leftSoftKey = -6;
      centerSoftKey = -5;
      rightSoftKey = -7;
      selectKey = centerSoftKey;
      clearKey = -8;
      sendKey = -10;
      if (isSeries3x)
        endKey = -11;
      if (isSeries12xBase)
        clearKey = -99999;
      // Here selectKey is fixed at -5 rather than following centerSoftKey, because centerSoftKey changes
      // below.
      if (deviceModel == 170 || deviceModel == 171) {
        clearKey = 8;
        selectKey = -5;
        if (deviceModel == 171) {
          leftSoftKey = -15;
          rightSoftKey = -6;
          centerSoftKey = -14;
          endKey = -14;
        } else {
          leftSoftKey = -15;
          rightSoftKey = -14;
          centerSoftKey = -7;
          endKey = -7;
        }
      }
    }
  }

  private static void detectModelFromPlatform() {
    String p = platformName;
    if (p == null) {
      return;
    }
    int model = 0;
    // This test stands outside the chain, so its 300 survives only when none of the later patterns
    // match.
    if (p.indexOf("SunEmu") >= 0) {
      model = 300;
    }
    // First match wins, so each longer pattern is tested before any pattern that is its prefix,
    // and the vendor-wide patterns come last as fallbacks.
    if (p.indexOf("Nokia6600") >= 0) {
      model = 151;
    } else if (p.indexOf("Nokia6630") >= 0) {
      model = 155;
    } else if (p.indexOf("Nokia6670") >= 0) {
      model = 153;
    } else if (p.indexOf("Nokia7610") >= 0) {
      model = 156;
    } else if (p.indexOf("Nokia6260") >= 0) {
      model = 157;
    } else if (p.indexOf("NokiaN90") >= 0) {
      model = 159;
    } else if (p.indexOf("NokiaN91") >= 0) {
      model = 180;
    } else if (p.indexOf("NokiaN70") >= 0) {
      model = 158;
    } else if (p.indexOf("NokiaN80") >= 0) {
      model = 181;
    } else if (p.indexOf("NokiaE60") >= 0) {
      model = 182;
    } else if (p.indexOf("NokiaE61") >= 0) {
      model = 184;
    } else if (p.indexOf("NokiaE70") >= 0) {
      model = 185;
    } else if (p.indexOf("NokiaE50") >= 0) {
      model = 186;
    } else if (p.indexOf("Nokia5500") >= 0 || p.indexOf("NokiaN93") >= 0 || p.indexOf("NokiaN71") >= 0 || p.indexOf("NokiaN73") >= 0
        || p.indexOf("NokiaN92") >= 0) {
      model = 187;
    } else if (p.indexOf("Nokia6680") >= 0 || p.indexOf("Nokia6681") >= 0) {
      model = 154;
    } else if (p.indexOf("Nokia7650") >= 0) {
      model = 101;
    } else if (p.indexOf("Nokia3650") >= 0) {
      model = 102;
    } else if (p.indexOf("Nokia3250") >= 0) {
      model = 183;
    } else if (p.indexOf("Nokia8800") >= 0) {
      model = 127;
    } else if (p.indexOf("Nokia9300") >= 0 || p.indexOf("Nokia9500") >= 0) {
      model = 170;
    } else if (p.indexOf("Nokia6230i") >= 0) {
      model = 122;
    } else if (p.indexOf("Nokia6230") >= 0) {
      model = 121;
    } else if (p.indexOf("Nokia6280") >= 0) {
      model = 123;
    } else if (p.indexOf("Nokia6111") >= 0) {
      model = 124;
    } else if (p.indexOf("Nokia6131") >= 0) {
      model = 125;
    } else if (p.indexOf("Nokia7370") >= 0) {
      model = 126;
    } else if (p.indexOf("Nokia3230") >= 0) {
      model = 150;
    } else if (p.indexOf("Nokia62") >= 0 || p.indexOf("Nokia61") >= 0) {
      model = 120;
    } else if (p.indexOf("CX65") >= 0) {
      model = 201;
    } else if (p.indexOf("M65") >= 0) {
      model = 202;
    } else if (p.indexOf("S65") >= 0) {
      model = 203;
    } else if (p.indexOf("CX75") >= 0) {
      model = 204;
    } else if (p.indexOf("SXG75") >= 0) {
      model = 205;
    } else if (p.indexOf("sonK700") >= 0) {
      model = 301;
    } else if (p.indexOf("sonT630") >= 0) {
      model = 302;
    } else if (p.indexOf("sonT610") >= 0) {
      model = 303;
    } else if (p.indexOf("sonS700") >= 0) {
      model = 304;
    } else if (p.indexOf("sonZ800") >= 0) {
      model = 306;
    } else if (p.indexOf("sonM600") >= 0) {
      model = 307;
    } else if (p.indexOf("sonP910") >= 0) {
      model = 310;
    } else if (p.indexOf("sonP900") >= 0) {
      model = 312;
    } else if (p.indexOf("sonP9") >= 0) {
      model = 313;
    } else if (p.indexOf("SEC-SGHD720") >= 0) {
      model = 401;
    } else if (p.indexOf("SEC-SGHD") >= 0) {
      model = 400;
    } else if (p.indexOf("Windows CE") >= 0) {
      model = 903;
    } else if (p.indexOf("Windows XP") >= 0) {
      model = 902;
    } else if (p.indexOf("Palm OS") >= 0) {
      model = 904;
    } else if (p.indexOf("BlackBerry") >= 0) {
      model = 905;
    } else if (p.indexOf("Symbian") >= 0) {
      model = 51;
    } else if (p.indexOf("intent JTE") >= 0) {
      model = 901;
    } else if (p.equals("j2me")) {
      // Only the exact string, not a substring, gives 50; refineModel later splits 50 and 51 by
      // screen size.
      model = 50;
    } else if (p.indexOf("Nokia") >= 0) {
      model = 100;
    } else if (p.indexOf("SIE-") >= 0) {
      model = 200;
    } else if (p.indexOf("SonyEricsson") >= 0) {
      model = 300;
    }
    deviceModel = model;
  }

  private static void detectDevice() {
    detectModelFromPlatform();
    detectSeries();
  }

  private static void refineModel() {
    // detectSeries below reads this, so it is set before that call.
    isLargeScreen = rawHeight >= 640;
    // Model 51 becomes 501 at width 320 and 311 at any other width.
    if (deviceModel == 51) {
      deviceModel = rawWidth == 320 ? 501 : 311;
    }
    // The tests run in turn and later matches overwrite earlier ones: raw 320 by 640 first gives
    // 400, then isLargeScreen gives 171.
    if (deviceModel == 50) {
      if (rawWidth == 204 || rawWidth == 149) {
        deviceModel = 500;
      }
      if (rawWidth == 240 && rawHeight == 320) {
        deviceModel = 502;
      }
      if (rawWidth == 320) {
        deviceModel = 400;
      }
      if (rawWidth == 240 && rawHeight == 265) {
        deviceModel = 600;
      }
      if (isLargeScreen) {
        deviceModel = 171;
      }
    }
    // Rerun so the derived flags, insets and key codes follow the refined model and isLargeScreen.
    detectSeries();
  }

  public static void detectSmsSupport() {
    try {
      // A thrown exception leaves hasSms at its earlier value.
      hasSms = System.getProperty("wireless.messaging.sms.smsc") != null;
    } catch (Throwable ex1) {
    }
  }

  private static void readAppProperties() {
    appVersion = CMidlet.instance.getAppProperty("MIDlet-Version");
    appName = CMidlet.instance.getAppProperty("MIDlet-Name");
    String testVersionProp;

    // The test suffix is appended only when the property exists and is not the literal text null.
    if ((testVersionProp = CMidlet.instance.getAppProperty("AppTestVersion")) != null && !testVersionProp.equals("null")) {
      appVersion += testVersionProp;
    }
    String appType;
    // Only AppType exactly 1 sets isChinaBuild, which also adds CN to appVersion.
    isChinaBuild = (appType = CMidlet.instance.getAppProperty("AppType")) != null && appType.equals("1");
    if (isChinaBuild) {
      appVersion = appVersion + "CN";
    }
  }

  public static String getPlatformName() {
    // platformId 7 and 0 fall to the default and give null.
    switch (platformId) {
    case 1:
      return "Symbian S40";
    case 2:
      return "Symbian S60 2nd";
    case 3:
      return "Symbian S60 3rd";
    case 4:
      return "Symbian S80";
    case 5:
      return "WindowsMobile";
    case 6:
      return "WindowsPC";
    default:
      return null;
    }
  }

  public static void init() {
    // Runs before detectDevice because detectSeries reads isChinaBuild when computing
    // needsScaling.
    readAppProperties();
    platformName = System.getProperty("microedition.platform");
    // deviceLabel is empty rather than null when the property is missing.
    deviceLabel = platformName == null ? "" : platformName;
    locale = System.getProperty("microedition.locale");
    detectDevice();
    detectMidpVersion();
    detectUi();
  }

  /**
   * refineModel needs rawWidth and rawHeight set beforehand. detectLocationSources must precede
   * detectImei.
   */
  public static void initDevice() {
    refineModel();
    // After refineModel, since it reads deviceModel, swapDimensions and the simulator flags that
    // the rerun of detectSeries sets; it changes screenWidth and screenHeight as they were before
    // initDevice.
    adjustScreenSize();
    detectLocationSources();
    // Reads isSpecialDevice, which detectSeries sets.
    detectAudio();
    hasPim = System.getProperty("microedition.pim.version") != null;
    hasFileConnection = System.getProperty("microedition.io.file.FileConnection.version") != null;
    detectImei();
    // Set last, after every probe has run.
    initialized = true;
  }
}
