/*
 * Runs the MIDlet lifecycle and the app's staged startup and shutdown. startApp calls initApp only
 * once, which publishes the static instance and display, loads device info and settings, then
 * prepares GUI resources, the startup sequence and the main screen. runStartupStep is called
 * repeatedly and moves a static step counter through start, Bluetooth polling, the start screen,
 * audio, GPS and update stages, ending in resetSession. shutdown stops GPS and SMS, saves settings
 * and notifies the platform.
 */
package app.device;

import app.device.AUDIO.Audio;
import app.device.GPS.Gps;
import app.device.IO.Sms;
import app.device.SCR.MainScreen;
import app.device.UI.Feedback;
import app.device.UI.MessageCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMidlet extends MIDlet {

    public static Display display;
    public static CMidlet instance;
    /**
     * Static step counter that runStartupStep reads and post-increments; any value past 6 selects
     * the final reset branch.
     */
    private static int startupStep = 0;
    /**
     * Guards startApp, which the platform may call again when resuming after pauseApp.
     */
    private boolean started = false;
    private static MainScreen mainScreen; 

    public void destroyApp(boolean unconditional)
    {
        shutdown();
    }

    public final void shutdown()
    {
        Gps.stop();
        if(DeviceInfo.hasSms)
            Sms.stop();
        Settings.save();
        // Clearing instance makes later destroyGame and notifyExit calls do nothing.
        instance = null;
        notifyDestroyed();
    }

    public static void destroyGame()
    {
        if(instance != null)
            instance.shutdown();
    }

    public static void resetSession()
    {
        if(Settings.gpsEnabled)
        {
            // Pausing and then resuming restarts GPS for the new session.
            Gps.getInstance().pause();
            Gps.getInstance().resume();
        }
        MessageCanvas.exitEnabled = true;
        GameController.showHome();
    }

    public final void initApp()
    {
        instance = this;
        display = Display.getDisplay(this);
        DeviceInfo.init();
        Settings.load();
        // Without strings, initialization stops here, before resources and the main screen are set
        // up.
        if(!Strings.isReady())
            return;
        GuiResources.initAndCheck();
        Startup.run();
        mainScreen = new MainScreen();
        GameController.setScreen(mainScreen);
        
    }

    public static void notifyExit()
    {
        if(instance != null)
            instance.notifyDestroyed();
    }

    // Performs one step of the startup sequence per call.
    public static void runStartupStep()
    {
        // A step of 100 skips every stage and goes straight to the default branch.
        if(Settings.fastStartup)
            startupStep = 100;
        // This is checked before the increment, so device init runs on the same call that repaints
        // the start screen.
        if(startupStep == 3 && DeviceInfo.isSpecialDevice)
            DeviceInfo.initDevice();
        // The counter is already incremented when a case runs, so the extra increments below skip
        // a stage: case 1 sets it to 3 and then polls Bluetooth, so the next call shows the start
        // screen.
        switch(startupStep++)
        {
        case 0:
            Startup.getInstance().start();
            return;

        case 1:
            startupStep++;
            // fall through

        case 2:
            Bluetooth.poll();
            return;

        case 3:
            Startup.getInstance().show();
            return;

        case 4:
            if(DeviceInfo.hasAudioFeature)
            {
                Audio.start();
                return;
            }
            // Without audio the counter goes to 6 and case 5 runs on this same call; without GPS
            // too it reaches 7 and the update runs, so the next call resets the session.
            startupStep++;
            // fall through

        case 5:
            if(DeviceInfo.hasGps)
            {
                Gps.start();
                return;
            }
            startupStep++;
            // fall through

        case 6:
            Startup.getInstance().update();
            return;    
            
        // Every call after the last stage lands here and resets the session again.
        default:
            resetSession();
            return;
        }
    }

    public void pauseApp()
    {
       notifyPaused();
    }

    public void startApp()
    {
        if(!started)
        {
            started = true;
            initApp();
        }
    }

    public static void initServices()
    {
        DeviceInfo.initDevice();
        Settings.applyDeviceDefaults();
        mainScreen.clear();
        GuiResources.reloadLayout();
        GameController.init();
        // The OR keeps scaling on if device detection already required it.
        DeviceInfo.needsScaling |= Settings.scalingMode == 1;
        if(DeviceInfo.needsScaling || DeviceInfo.isSpecialDevice)
            Bluetooth.reset();
        // Errors from starting feedback and SMS are swallowed so the remaining services still
        // initialise.
        try
        {
            Feedback.init();
        }
        catch(Throwable throwable)
        {
        }
        GameController.release();
        Audio.stop();
        try
        {
            Sms.start();
        }
        catch(Throwable smsError)
        {
        }
        if(Settings.gpsEnabled)
            Gps.getInstance().pause();
    }



}
