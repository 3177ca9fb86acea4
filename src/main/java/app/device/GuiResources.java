/*
 * Loads, caches and downloads the GUI resource pack that supplies layout metrics, fonts, icon sets
 * and images. A pack has a 216-byte header holding a signature, a version, layout bytes and a
 * table of chunk sizes, followed by the chunks; validateHeader copies the layout bytes into the
 * static fields, and the derived fields are then recomputed. The header is kept in record 1 of
 * store 7 and each chunk in record 3 plus its index, and the getters read chunks lazily and cache
 * the objects built from them. load blocks the caller while an HttpClient streams a new pack
 * through onResponse and wakes it from onFinished.
 */
package app.device;

import app.device.IO.HttpClient;
import app.device.IO.HttpListener;
import app.device.UI.FontRenderer;
import app.device.UI.IconSet;
import app.device.UI.TextFont;

import javax.microedition.lcdui.Image;

public final class GuiResources implements HttpListener {

	public static int tileGap;
	public static int tileWidth;
	public static int tileHeightA;
	public static int tileSpan;
	public static int tileHeightB;
	public static int pickRadius;
	public static int screenScale;
	public static int progressBarHeight;
	public static int scaledPadding;
	public static int padding;

    private Image icon;
	private int resourceCount;
	private byte rawData[];
	/**
	 * Pairs of chunk indices for each style id below 18, primary then secondary, where -1 means no
	 * secondary chunk; style 0 uses chunks 20 and 22.
	 */
	private static final int styleMap[] = { 
		20, 22, 21, -1, 23, 24, 25, 30, 
		26, -1, 27, -1, 28, -1, 29, -1, 
		15, -1, 16, -1, 17, -1, 18, -1, 
		19, -1, 31,	-1, 32, -1, 33, -1, 
		34, -1, 35,	-1 };
	private TextFont styles[];
	private static GuiResources instance;
	private int offsets[];
	private int sizes[];
	private IconSet views[];
	private Image images[];
	private HttpListener listener;
	public static int defaultDialSize;
	public static int defaultLabelSize;
	private TextFont fallbackStyle;
	private HttpClient loader;
	private String guiVersion;

	public GuiResources() {
	   sizes = new int[48];
        offsets = new int[48];
        images = new Image[6];
        views = new IconSet[5];
        // Caches indexed by view index, image index minus 5 and style id; parseAndLoad replaces
        // them so objects built from an older pack are dropped.
        styles = new TextFont[24];
        fallbackStyle = new TextFont();
        
	}

	private void applyDefaults() {
		screenScale = 130;
		tileGap = 2;
		tileHeightA = 8;
		progressBarHeight = 12;
		padding = 4;
		tileWidth = 2;
		tileSpan = tileGap + tileWidth;
		defaultDialSize = 160;
		defaultLabelSize = 130;
		// The derived fields depend on padding, screenScale and the style 20 or 22 font, so they
		// are recomputed after every reset.
		recomputeLayout();
	}

	public static Image getIcon() {
		return getInstance().loadIcon();
	}

	private Image loadIcon() {
		if (icon == null)
			try {
				icon = Image.createImage("/icons/icon.png");
			} catch (Throwable throwable) {
			}
		return icon;
	}

	public static IconSet getDefaultView() {
		return getInstance().loadView(0);
	}

	public static Image getSplashImage() {
		return getInstance().loadImage(5);
	}

	// Returns the newer of the built-in and the descriptor's GUI version.
	private static String pickGuiVersion() {
		String version = Strings.defaultGuiVersion;
		String appVersion = CMidlet.instance.getAppProperty("AppGuiVersion");
		// Versions compare as packed triples, so a tie returns the descriptor value, and a missing
		// property parses to 0 and loses to any nonzero built-in version.
		if(Util.parseVersionTriple(version) > Util.parseVersionTriple(appVersion)) {
			return version;
		}
		return appVersion;

	}

	public static TextFont getStyleForFlags(int id, int flags) {
		return getInstance().resolveStyle(id, flags);
	}

	public static TextFont getStyle(int id) {
		return getInstance().resolveStyle(id, -1);
	}

	private TextFont resolveStyle(int id, int flags) {
		byte[] data2 = null;
		int len2 = 0;
		// Pick a colour variant of the style from the RGB flags.
		if (flags >= 0
				&& (id == 8 || id == 13 || id == 3)) {
			int r = (flags >> 16) & 0xff;
			int g = (flags >> 8) & 0xff;
			int b = flags & 0xff;
			if (r > 0 && g < r && b < r)
				id += 2;
			else if (g > 160 && r < g && b < g)
				id += 3;
			else if (g > 0 && r < g && b < g)
				id += 4;
			else if (g > 192)
				id++;
		}
		if (styles[id] == null) {
			// Ids above 17 are rendered by FontRenderer and need no chunk data.
			if (id > 17) {
				styles[id] = new FontRenderer(id);
			} else {
				int primaryIndex = styleMap[2 * id];
				int secondaryIndex = styleMap[2 * id + 1];
				byte[] primaryData = readChunk(primaryIndex);
				int primaryLen = sizes[primaryIndex];
				if(secondaryIndex > 0) {
					data2 = readChunk(secondaryIndex);
					len2 = sizes[secondaryIndex];
				}
				// When the primary chunk is missing nothing is cached, so the fallback is returned
				// now and loading is retried on the next call.
				if (primaryData != null)
					styles[id] = new TextFont(id, primaryData, primaryLen,
							data2, len2);
			}
			if (styles[id] == null)
				return fallbackStyle;
		}
		return styles[id];
	}

	public static Image getImage6() {
		return getInstance().loadImage(6);
	}

	public static synchronized GuiResources getInstance() {
		if (instance == null)
			instance = new GuiResources();
		return instance;
	}

	private IconSet loadView(int index) {
		byte[] data;
		if (views[index] == null
				&& (data = readChunk(index)) != null)
			views[index] = new IconSet(data, sizes[index]);
		return views[index];
	}

	private Image loadImage(int index) {
		// Image indices start at 5, so slot 0 holds chunk 5 and slot 5 holds chunk 10.
		if (images[index - 5] == null)
			images[index - 5] = Util.createImageFromAllBytes(readChunk(index));
		return images[index - 5];
	}

	public static Image getImage9() {
		return getInstance().loadImage(9);
	}

	public static IconSet getView4() {
		return getInstance().loadView(4);
	}

	public static Image getImage10() {
		return getInstance().loadImage(10);
	}

	public static Image getImage7() {
		return getInstance().loadImage(7);
	}

	 public static int scaleToPixels(int dpUnits)
	    {
	        // For example, with the default screenScale of 130, 254 units give 254 * 100 * 130 /
	        // 25400 = 130 pixels.
	        return ((dpUnits * 100) * screenScale) / 25400;
	    }

	public static IconSet getView2() {
		return getInstance().loadView(2);
	}

	public static IconSet getView3() {
		return getInstance().loadView(3);
	}

	public static Image getImage8() {
		return getInstance().loadImage(8);
	}

	public static boolean initAndCheck() {
		// Defaults come first so the layout fields hold usable values even when no stored pack
		// passes validation.
		getInstance().applyDefaults();
		return getInstance().fetchData();
	}

	public static void reloadLayout() {
		getInstance();
		GuiResources.recomputeLayout();
	}

	private void resetData() {
		rawData = null;
		applyDefaults();
	}
	
   private boolean fetchData()
    {
		// When onResponse saved record 1 it holds only the 216-byte header, so the chunks are then
		// read from their own records.
		rawData = Settings.readRecord(7,1);
		if(!parseAndLoad())
            resetData();
        return rawData != null;
    }

   // Chunks are either embedded after the 216-byte header or stored as separate records.
   private byte[] readChunk(int index) {
       if(rawData == null)
           return null;
       if(rawData.length > 216) {
           // Inline chunks sit at the offsets computed by validateHeader, and any chunk whose size
           // runs past the end of the record gives null.
           if(offsets[index] < 0 || sizes[index] < 0 || offsets[index] + sizes[index] > rawData.length)
               return null;
           return Util.copyBytes(rawData,offsets[index],sizes[index]);
       }
       return Settings.readRecord(7,3+index);
   }
   
   public final boolean needsUpdate()
    {
        if(rawData == null || !guiVersion.equals(pickGuiVersion()))
            return true;
        return false;
    }

	public final void load(HttpListener httplistener) {
        StringBuffer path = new StringBuffer("/n4adata/gui_");
        path.append(pickGuiVersion());
        path.append("/gui_").append(DeviceInfo.screenWidth).append("x").append(DeviceInfo.screenHeight);

		// A screen with a 240-pixel side gets a suffix chosen by device: 140 for the simulator or
		// model 184, 200 for models 126 and 186, otherwise 180, so a 240 by 320 device requests
		// gui_240x320x180.dat.
		if (DeviceInfo.screenWidth == 240 || DeviceInfo.screenHeight == 240) {
			if (DeviceInfo.isSimulator || DeviceInfo.deviceModel == 184) {
				path.append("x140");
			} else {
				if (DeviceInfo.deviceModel == 126
						|| DeviceInfo.deviceModel == 186) {
					path.append("x200");
		
				} else {
					path.append("x180");
				}
		
			}
		}
        path.append(".dat");
        listener = httplistener;
        // Starting the client while holding the monitor means onFinished cannot run its notifyAll
        // before this thread is in wait, so the wake-up is not lost; an interrupt also ends the
        // wait.
        synchronized(this)
        {
            loader = new HttpClient(path.toString(),null, false, this);
            loader.markLongTimeout();
            loader.start();
            try
            {
                wait();
            }
            catch(Throwable throwable)
            {
            }
        }
    }

	private boolean saveHeader()
    {
        return Settings.writeRecord(7, 1, rawData);
    }

	private static boolean storeChunk(int index, byte[] data, int len) {
		if(data == null) {
			return false;
		}
		if(!Settings.writeRecordRange(7, 3+index, data, 0, len)) {
			return false;
		}
		return true;
	}

	private static void recomputeLayout() {
		scaledPadding = DeviceInfo.isHighRes ? padding * 3 : padding;
		tileHeightB = getStyle(DeviceInfo.isHighRes ? 20 : 22).getHeight();
		pickRadius = screenScale * 5 / 130;
	}

    private boolean parseAndLoad()
    {
        if(rawData == null)
            return false;
        if(!validateHeader(rawData))
            return false;
        images = new Image[6];
        views = new IconSet[5];
        styles = new TextFont[24];
        return true;
 
    }

    private boolean validateHeader(byte[] header)
    {
    	if(header == null)
    		return false;
        if(header.length < 216)
            return false;
        // The first six bytes must match a fixed signature and format pair before any other field
        // is read.
        if(header[0] != 71 || header[1] != 71 || header[2] != 85 || header[3] != 73)
            return false;
        if(header[4] != 7 || header[5] != 1)
            return false;
        guiVersion = Util.decodeLatin1(header, 6, 8);
        // A pack for another GUI version is rejected, so fetchData falls back to defaults and
        // needsUpdate then reports true.
        if(!guiVersion.equals(pickGuiVersion()))
            return false;

        screenScale = HttpClient.readUInt16LE(header, 14);
        // Some layout bytes are stored halved or doubled: a stored 8 gives a tileGap of 4, and a
        // stored 4 gives a tileHeightA of 8.
        tileGap = (header[16] & 0xff) / 2;
        tileHeightA = 2 * (header[17] & 0xff);
        progressBarHeight = header[18] & 0xff;
        padding = header[19] & 0xff;
        tileWidth = header[20] & 0xff;
        tileSpan = tileGap + tileWidth;
        defaultDialSize = header[21] & 0xff;
        defaultLabelSize = header[22] & 0xff;


        resourceCount = HttpClient.readUInt16LE(header, 118);
        // The size table of two bytes per chunk starts at byte 120, so at most 48 entries fit both
        // the offset arrays and the 216-byte header.
        if(resourceCount > offsets.length || 120 + 2 * resourceCount > header.length)
            return false;
        // Offsets accumulate from 216, so sizes 100 and 40 put chunk 0 at 216 and chunk 1 at 316.
        for(int n=0, off = 216;n<resourceCount;n++) {
           offsets[n] = off;
           sizes[n] = HttpClient.readUInt16LE(header, 120+2*n);
           off += sizes[n];
        }
        recomputeLayout();
        return true;

   }

    public final void onFinished(HttpClient httpclient, int i)
    {
    	// Callbacks from any client other than the current loader are ignored.
    	if(httpclient != loader)
            return;
        // A non-zero status or a response that stored nothing restores the defaults.
        if(i != 0 || rawData == null)
            resetData();
        loader = null;
        listener = null;
        synchronized(this)
        {
            notifyAll();
        }
    }

    public final boolean onResponse(HttpClient httpclient)
    {
    	byte[] header;
    	int maxSize = 0;
        if(httpclient != loader)
            return false;
        // validateHeader fills sizes and resourceCount from this header, and the loops below rely
        // on them.
        if((header = httpclient.readBytes(216)) == null)
            return false;
        if(!validateHeader(header))
            return false;
        rawData = header;
        if(!saveHeader())
           return false;
        for(int i=0;i<resourceCount;i++)
        {
            if(maxSize < sizes[i])
               maxSize = sizes[i];
        }
        System.gc();
        // One buffer sized to the largest chunk is reused for every chunk, and the collection just
        // before it frees room for the allocation.
        header = new byte[maxSize];
        boolean ok = true;
        for(int i=0;i<resourceCount;i++)
        {
            if(!httpclient.readFully(header, 0, sizes[i]))
            {
                ok = false;
                break;
            }
            httpclient.touchActivity();
            if(!storeChunk(i, header, sizes[i]))
            {
                ok = false;
                break;
            }
        }

        if(ok)
            ok = parseAndLoad();
        if(!ok)
        {
        	// Deleting the saved header makes the next fetchData find no pack, so chunk records
        	// from a partial download are not used.
        	Settings.deleteRecord(7, 1);
            resetData();
            return false;
        }
        return true;
       }

    public final boolean onProgress(HttpClient httpclient, int i, int j)
    {
        // With no listener the download continues.
        return listener == null || listener.onProgress(httpclient, i, j);
    }
    
}
