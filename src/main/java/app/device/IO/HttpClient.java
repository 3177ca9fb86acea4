/*
 * Sends HTTP requests to the app's map servers and also drives plain stream connections. A request
 * is built by the constructor and runs through execute, usually on its own thread via start.
 * execute appends the common query, picks a server through selectServer and findServer, and sends
 * headers, the cookie and any binary body. It then passes the response to the listener or reads it
 * into data, making at most two attempts. A repeating timer calls checkTimeout, which ends a
 * stalled request by stage, and notifyListener reports the final code. Static helpers pack
 * little-endian integers, encode URLs and map codes to text.
 */
package app.device.IO;

import app.device.CMidlet;
import app.device.DeviceInfo;
import app.device.Settings;
import app.device.Strings;
import app.device.Threads;
import app.device.ThrottledTimerTask;
import app.device.TimerListener;
import app.device.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * Serves as the Runnable for both reachability checks and requests, and as the TimerListener for
 * both the request timer and the stream watchdog.
 */
public class HttpClient implements Runnable, TimerListener {
	// 1-3: standard http-server, 5-7: alternative server (port 8081,8082,8083)
	public static String[] serverUrls = {
		null, "http://server1.maps.example:80", "http://server2.maps.example:80", "http://server3.maps.example:80",
		"http://203.0.113.10:8080",
		"http://server11.maps.example:8081","http://server12.maps.example:8082",
			"http://server13.maps.example:8083",
		"http://203.0.113.10:8088",
		"http://192.168.50.61",
		"http://192.168.0.63",
		"http://192.168.50.10"
	};

	/**
	 * While true, checkTimeout skips its stall check, so probing servers cannot time out the
	 * request.
	 */
	protected boolean searching;
	/**
	 * Set by cancel or by a listener that returns false from onProgress; the read and write loops
	 * stop when they see it.
	 */
	protected boolean aborted;
	/**
	 * Marks that the abort has already been reported with 10002, so execute does not notify a
	 * second time.
	 */
	protected boolean failed;
	private boolean reachable;
	/**
	 * A non-null value makes run do a reachability check instead of execute.
	 */
	private String checkUrl;
	/**
	 * Protocol error, either read from the first response line or set by the listener through
	 * setErrorCode; 0 means none.
	 */
	private int errorCode;
	private HttpConnection connection;
	public int bytesRead;
	public int contentLength;
	public byte[] data;
	private static boolean serverChecked;
	private String errorMessage;
	private String exceptionText;
	protected boolean timedOut;
	private int responseCode;
	private InputStream inputStream;
	private boolean retryOnError;
	private boolean longTimeout;
	/**
	 * Baseline that checkTimeout measures stalls against; touchActivity refreshes it.
	 */
	private int lastActivityTime;
	/**
	 * Stays 0 until the first readFully call, which is what triggers the initial zero-progress
	 * report.
	 */
	private int lastProgressTime;
	private HttpListener listener;
	private boolean queryAppended;
	private String requestBody;
	private String requestUrl;
	/**
	 * Final code reported to the listener and used for the message getters.
	 */
	private int resultCode;
	/**
	 * Static, so a session cookie captured by one request is sent by every later client.
	 */
	private static String sessionCookie;
	/**
	 * Cached result of input.available(); readWithTimeout decrements it per byte so it is
	 * re-queried once it reaches 0.
	 */
	private int availableCount;
	private StreamConnection streamConnection;
	private InputStream input;
	private OutputStream output;
	/**
	 * Absolute time in milliseconds after which the watchdog closes the stream; 0 means no
	 * deadline.
	 */
	private int readDeadline;
	private Timer watchdog;
	public int startTime;
	private int state;	//0: timeout 60 sek, 1: 30 sek, 2: 20 sek
	/**
	 * Guards state between setState on the request thread and checkTimeout on the timer thread.
	 */
	private  Object lock = new Object();
	private Timer timer;
	private byte[] postData;
	private int postDataLength;

	public HttpClient( String requestUrl, String requestBody, boolean retryOnError, HttpListener listener){
		this.requestUrl=requestUrl;
		this.requestBody=requestBody;
		this.listener=listener;
		this.retryOnError=retryOnError;
	}

	public HttpClient() {
	}
	/**
	 * Moves requestBody into the URL query and then clears it, so execute sends a POST only when
	 * postData is set. For example, "/a.asp" with body "x=1" becomes "/a.asp?x=1&id=...".
	 */
	private void buildUrl(){
		if(requestBody!=null && queryAppended==false)
			requestBody +="&" + buildCommonQuery();
		if(requestBody!=null){
			// A '?' at index 0 counts as absent, so "?a" would become "?a?b".
			requestUrl += (requestUrl.indexOf("?")>0 ? "&":"?") + requestBody;				
			requestBody=null;
		}
	}
	private boolean applyCookie() {
		if(sessionCookie!=null && sessionCookie.length()>0){
			try{
				connection.setRequestProperty("Cookie", sessionCookie);
			}catch(IOException e){
				return false;
			}
		}
		return true;
	}
	public final int getAvailable() {
		// A cached 0 forces a fresh query, and -1 signals that available() threw.
		if(availableCount==0){
			try{
				availableCount=input.available();
			}catch(Throwable e){
				return -1;
			}
		}
		return availableCount;
	}
	private void notifyListener(int errorCode){
		// resultCode is stored before the callback so the listener can read it through
		// getResultMessage. Exceptions from the listener are swallowed so they cannot break the
		// timer or request thread.
		resultCode=errorCode;
		if(listener!=null){
			if (Settings.delayCallbacks)
				Util.sleepMillis( 2000);
			try{
				listener.onFinished( this, errorCode);
			}catch(Throwable e){
			}
		}
	}

	public final void cancel(){
		aborted = true;
	}
	private void setState(int current){
		// Touching activity first gives each stage a fresh timeout window.
		touchActivity();
		synchronized(lock){
			state=current;
		}		
	}

	public static boolean checkServerList() {
		return checkUrl("http://www.maps.example/serverlist/serverlist.txt?" + buildCommonQuery());
	}
	private static boolean checkUrl(String url){
		HttpClient it = new HttpClient();
		// The caller holds the monitor until wait releases it, so the notify in performCheck
		// cannot arrive before the wait and be lost. If no answer comes within 10 s, reachable
		// stays false.
		synchronized( it ){
			it.checkUrl=url;
			Threads.create( it ).start();
			try{ it.wait( 10000 ); }catch( Throwable t ){}
		}
		return it.reachable;
	}
	public static boolean checkServer( int i) {
		return checkUrl( serverUrls[i] + "/j2me/J2MECheck.asp?" + buildCommonQuery());
	}
	/**find an accessible server.
	 * tries the current server first, then the others
	 * @return true if a server was found
	 */
	private boolean findServer(){
		// The loop makes at most five probes and stops after 60 s or on abort. Example with preset
		// 1 and no alternate servers: n=1 gives 2, n=2 gives 3, n=3 gives 4 minus 3, which is 1.
		// The current server maps to 0 and is skipped.
		if(Settings.fixedServer!=0 || Settings.altServers) return false;
		searching = true;
		boolean found=false;
		// The server-list URL is probed first; if it is unreachable, no map server is probed at
		// all.
		if( checkServerList() && !aborted){
			int start=Util.currentMillis();
			int preset = Util.randomInRange( 0, 2);
			for( int n=0; !aborted && n<=4 && Util.currentMillis()-start<=60000; n++){
				int i;
				if( n==0){
					i = Settings.currentServer;
				}else if( n==4){
					i = 4;
					if( Settings.altServers) continue;
				}else{
					i = n+preset;
					if( i>3) i-=3;
					if( Settings.altServers)
						i+=4;
					if( i==Settings.currentServer)
						i=0;
				}
				// The first server that answers 200 becomes current and is saved.
				if( i>0 && checkServer( i)){
					Settings.currentServer=i;
					Settings.save();
					found=true;
					break;
				}
			}
		}
		touchActivity();
		searching = false;
		return found;
	}
	/**cleans up all io handles
	 * 
	 */
	public final void close(){
		// Each handle is null-checked and cleared, so close can run more than once, for example
		// from both the watchdog and a failed connect.
		if(watchdog!=null)
			watchdog.cancel();
		if(output!=null)
			try{ output.close();}catch(Throwable e){}
		if(input!=null)
			try{ input.close();}catch(Throwable e){}
		if(streamConnection!=null)
			try{ streamConnection.close();}catch(Throwable e){}
		watchdog=null;
		output=null;
		input=null;
		streamConnection=null;
	}
	/**Checks if the server is reachable. cancel is not supported
	 * 
	 */
	private void performCheck(){
		HttpConnection con=null;
		System.out.println( checkUrl );
		try{
				con = Settings.useProxy && Settings.proxyHost.length() > 0 ? new ProxyConnection( checkUrl, Settings.proxyHost ) : (HttpConnection) Connector.open( checkUrl, Connector.READ_WRITE );
				// Only HTTP 200 counts as reachable; any exception leaves reachable false.
				if( con.getResponseCode()==200)
					reachable=true;
			}catch( Throwable t ){
			}
			try{
				if( con!=null) con.close();
			}catch( Throwable t ){
		}
		// Notifies whether or not the probe succeeded, so checkUrl wakes without waiting the full
		// 10 s.
		synchronized(this){
			notify();
		}
	}
	public static String encodeUrl( String s) {
		return encodeUrl( s, true );
	}
	/**
	 * Spaces become '+'. Letters, digits and the listed marks pass through, and every other byte
	 * becomes %XX in uppercase. Example in UTF-8: "a b/é" gives "a+b%2F%C3%A9". Bytes are signed,
	 * so the &255 is needed for two-digit hex.
	 */
	public static String encodeUrl( String s, boolean utf8){
		String charSet = "$-_.!*'(),";
		StringBuffer buf = new StringBuffer();
		byte[] bytes=Util.stringToBytes( s, utf8 );
		for (int i=0; i<bytes.length; i++) {
			int by=bytes[i];
			if (by==' '){
				buf.append( '+' );
			}else{
				if (  (by>='a' && by<='z') || (by>='A' && by<='Z') 
						|| (by>='0' && by<='9') || charSet.indexOf((char)by)>=0 ){
					buf.append( (char)by );
				}else{
					buf.append( "%" );
					buf.append(  Util.toHexString( by&255, 2).toUpperCase() );
				}
			}
		}
		return buf.toString();

	}

	public final boolean flush() {
		try{
			output.flush();
		}catch(Throwable e){
			return false;
		}
		return true;
	}
	public final  int getRemaining(){
		// Returns -1 when the content length is unknown (negative) or when more bytes have been
		// read than announced.
		if(contentLength<0)
			return -1;
		int remaining=contentLength-bytesRead;
		if(remaining<0)
			return -1;
		return remaining;
	}
	private static String buildCommonQuery(){
		// The language value is appended without URL encoding, unlike the other three fields.
		return "id="+ encodeUrl( Settings.userId) +"&ver="+ encodeUrl( DeviceInfo.appVersion) +"&lan="+ Strings.getLanguage() +"&imei="+ encodeUrl( DeviceInfo.imei);
	}
	public static int readInt32LE(byte[] data, int i) {
		// Example: bytes 01 02 03 04 give 0x04030201.
		return readUnsignedByte( data, i) | (readUnsignedByte( data, i+1)<<8) | (readUnsignedByte( data, i+2)<<16) | (readUnsignedByte( data, i+3)<<24);
	}
	public final String getErrorDetail() {
		String message="";
		// Priority: a protocol code gives " (C:n)". Otherwise, with no HTTP status or status 200,
		// a nonzero result gives " (P:n)" plus any error text. Any other HTTP status gives "
		// (H:n)", for example " (H:404)".
		if(errorCode!=0){
			message=" (C:" + errorCode + ")";
		}else if(responseCode==0 || responseCode==200){
			if(resultCode!=0){
				message=" (P:" + resultCode + ")";
				if(errorMessage!=null)
					message += "\n" + errorMessage;
				else if(exceptionText!=null)
					message += "\n" + exceptionText;
			}
		}else{
			message=" (H:" + responseCode + ")";
		}
		return message;
	}
	/**maps an error code to its message text
	 */
	public static String getErrorMessage( int errorCode) {
		String message="";
		// Code 0 yields an empty string, and any unlisted code falls to the generic default text.
		if( errorCode==0){
		}else{
			switch(errorCode){
				case 96:
					message="image invalid";
					break;
				case 97:
					message="image failed";
					break;
				case 100:	message=Strings.get( 77);break;
				case 500:
					message=Strings.get( 276)+"*";
					break;
				case 10001: message=Strings.get( 76);break;
				case 10003:
					message=Strings.get( 274)+"*";
					break;
				case 10004:	message=Strings.get( 209);break;
				case 10005:	message=Strings.get( 76)+" 1";break;
				case 10006:	message=Strings.get( 76)+" 2";break;
				case 10007:	message=Strings.get( 76)+" 3";break;
				case 10008:	message=Strings.get( 274);break;
				case 10009:	message=Strings.get( 274);break;	//404
				case 10010:	message=Strings.get( 276);break;
				case 10011:	message=Strings.get( 585);break;
				case 10012:	message=Strings.get( 586);break;
				case 10013:	message=Strings.get( 584);break;
				default:
					message=Strings.get( 275);
			}
		}
		return message;
	}
	public final String getResultMessage() {
		return getErrorMessage( resultCode );
	}

	public final String getFullMessage() {
		// Numeric details are appended only in debug mode or when error codes are set to show.
		if( Settings.debugMode || Settings.showErrorCodes)
			return getResultMessage()+getErrorDetail();
		return getResultMessage();
	}

    public static String getFailureText(int errorCode, String detailedMessage) {
                    switch (errorCode)
                    {
                        case 30:
                            return Strings.get(377);
                        case 99:
                            return Strings.get(103);
                        default:
                            return Strings.get(203) + ":\n\n" + detailedMessage;
                    }
    }


	public final boolean execute(){
		buildUrl();
		selectServer();
		setState(0);
		// Starts the once-per-second timer that drives checkTimeout for the whole request.
		timer= ThrottledTimerTask.scheduleRepeating( this, 1000, 1000 );
		int errorLocal=10001;
		for(int connectRetry=0; connectRetry<2; connectRetry++){
			// Absolute http URLs are used as given; relative paths are prefixed with the current
			// server.
			String finalUrl = requestUrl.startsWith("http://") ? requestUrl : serverUrls[Settings.currentServer] + requestUrl;
			System.out.println(finalUrl + (requestBody!=null ? "/" + requestBody : "") );
			// Per-attempt fields are reset so a retry does not report the previous attempt's
			// error.
			timedOut=false;
			responseCode=0;
			errorCode=0;
			errorMessage=null;
			exceptionText=null;
			errorLocal=10001;
			setState(0);
			boolean retry=false;
			try{
				connection = Settings.useProxy && Settings.proxyHost.length() > 0 ? new ProxyConnection( finalUrl, Settings.proxyHost ) : (HttpConnection) Connector.open( finalUrl, Connector.READ_WRITE );
				// Without a binary body, the 30 s stage-1 window applies at once; a binary upload
				// keeps the 60 s stage-0 window.
				setState(postData==null ? 1:0);
				setRequestHeaders();
				applyCookie();
				if(requestBody!=null || postData!=null){
					connection.setRequestMethod( HttpConnection.POST );
					if(!writePostBody())
						throw new IOException("Write POST");
				}
				setState(1);
				responseCode=connection.getResponseCode();
				if(responseCode!=HttpConnection.HTTP_OK){
					// 404 maps to 10009 and any other non-200 status to 10008, then the catch
					// below decides whether to retry.
					errorLocal=responseCode==HttpConnection.HTTP_NOT_FOUND ? 10009 : 10008;
					throw new IOException("Response: "+responseCode);
				}
				touchActivity();
				// Stage 2 allows 20 s between activity touches while the body is read.
				setState(2);	//receiving
				captureCookie();
				inputStream=connection.openInputStream();
				contentLength = (int)connection.getLength();
				bytesRead=0;
				
				if(!aborted && !timedOut){
					touchActivity();
					try{
						if(listener!=null){
							// With retryOnError, the first body line carries a protocol error code
							// before the payload.
							if(retryOnError)
								errorCode=readLineInt( -1);
							if(errorCode!=0){
								errorLocal=errorCode;
								// Codes 1000, 1001 and 501 ask for another server.
								if( errorCode==1000 || errorCode==1001 || errorCode==501)
									retry=true;
							}else{
								// A listener that returns false gives 10003, but an errorCode it
								// sets through setErrorCode takes precedence.
								errorLocal=listener.onResponse( this) ? 0 : 10003;
								if(errorCode!=0)
									errorLocal=errorCode;
							}
						}else{
							// With no listener, the whole body is buffered in data; an unknown
							// length yields null and therefore 10003.
							data=readAll();
							errorLocal=data!=null ? 0 : 10003;
						}
					}catch(Throwable e){
						errorLocal= 10004;
						errorMessage= e.getMessage();
						exceptionText= e.toString();
					}
				}
			}catch(Throwable t){
				errorMessage= t.getMessage();
				exceptionText= t.toString();
				// A permission refusal (10011) is never retried. A 404 is retried only with
				// retryOnError, and a completed 200 response is not retried.
				if(t instanceof SecurityException)
					errorLocal=10011;
				if(responseCode!=200 && errorLocal!=10011 && (errorLocal!=10009 || retryOnError))
					retry=true;
			}
			try{
				if(inputStream!=null) inputStream.close();
			}catch(Throwable t){}
			try{
				if(connection!=null) connection.close();
			}catch(Throwable t){}
			// Retries only if findServer finds a working server. On 1001 the new server is saved
			// but the request is not repeated.
			if(retry && !failed && !aborted && findServer()){
				System.out.println("foundserver "+Settings.currentServer);
				if(errorCode==1001) break;
			}else{
				break;
			}
		}
		timer.cancel();
		timer=null;
		// An abort that checkTimeout has not yet reported is reported here, once, as 10002.
		if(aborted && !failed && !timedOut){
			failed=true;
			notifyListener(10002);
		}
		if(failed)
			errorLocal=10002;
		resultCode=errorLocal;
		// A timeout was already reported by checkTimeout, so it is not reported again. Code 100
		// opens the update page and exits the app instead of calling the listener.
		if(!failed && !timedOut){
			if (resultCode==100){	//update required
				openUpdatePage();
			} else {
				notifyListener(errorLocal);
			}
		}
		return errorLocal==0;
	}
	/**
	 * Example: bytes 01 02 03 give 0x010203.
	 */
	public static int readInt24BE( byte[] data, int i) {
		return (readUnsignedByte( data, i)<<16) | (readUnsignedByte( data, i+1)<<8) | readUnsignedByte( data, i+2);
	}
	public static InputStream openResource( String name) {
		return CMidlet.instance.getClass().getResourceAsStream( name );
	}
	public static byte[] readResource( String name) {
		byte[] result=null;
		InputStream in = openResource(name);
		if(in==null) return null;
		try{
			ByteArrayOutputStream out=new ByteArrayOutputStream();
			byte[] buf=new byte[4096];
			// Reads until read returns 0 or -1. A missing resource or a read error yields null.
			for( int read; (read=in.read( buf, 0, buf.length ))>0; )
				out.write( buf, 0, read );
			result=out.toByteArray();
		}catch(Throwable t){
			result=null;
		}
		try { in.close();} catch (Throwable t){}
		return result;
	}
	/**Get the ASPSESSION id from the http response.
	 * 
	 * @return
	 */
	private String getSessionCookie(){
		// Looks at no more than 100 headers and stops at the first missing key. The key match is
		// case-insensitive, and the value returned runs from ASPSESSIONID up to the next ';'.
		int i=0;
		while(i<100){
			try{
				String key=connection.getHeaderFieldKey( i );
				if(key==null) return null;
				if(key.equalsIgnoreCase( "set-cookie")){
					String value = connection.getHeaderField( i );
					if(value==null) return null;
					int p = value.indexOf( "ASPSESSIONID" );
					if(p>=0){
						// Example: "ASPSESSIONIDQ=abc; path=/" yields "ASPSESSIONIDQ=abc".
						int p2 = value.indexOf( ';', p );
						if( p2<0)
							return value.substring( p );
						return value.substring( p, p2 );
					}
				}
			}catch(IOException e){
				return null;
			}
			i++;
		}
		return null;
	}
	public static int readByte( byte[] data, int i ) {
		// Returns the signed value, from -128 to 127.
		return data[ i ];
	}
	public static int readInt16LE( byte[] data, int i) {
		int result=readUInt16LE( data, i );
		// Example: bytes FF FF give 65535, which becomes -1.
		if(result>=32768)
			result=result-65536;
		return result;
	}
	public static String readString( byte[] data, int i, int length) {
		return Util.decodeString( data, i, length, true );		//!! allways
	}
	public static int readUnsignedByte( byte[] source, int p) {
		return source[ p ] & 0xff;
	}
	public static int readInt24LE( byte[] data, int i) {
		return readUnsignedByte( data, i) | (readUnsignedByte( data, i+1)<<8) | (readUnsignedByte( data, i+2)<<16);
	}
	public static int readUInt16LE( byte[] source, int i) {
		return readUnsignedByte( source, i ) | (readUnsignedByte( source, i+1) <<8);
	}
	public static String getHost(String url) {
		// Splits at the first colon, so "host:8080" gives "host" and port 8080. Without a colon
		// the port is 0.
		int p = url.indexOf( ':' );
		if( p<0)
			return url;
		return url.substring( 0, p );
	}
	public static int getPort( String url) {
		int p = url.indexOf( ':' );
		if( p<0)
			return 0;
		return Util.parseIntSafe( url.substring( p+1 ) );
	}
	
	/**
	 * common query is not appended to the request body
	 */
	public final void markQueryBuilt(){
		// Must be called before execute, because buildUrl checks this flag when it merges the
		// body.
		queryAppended=true;
	}

	/**opens a stream connection
	 * @param url
	 * @return
	 * @throws Throwable
	 */
	public static HttpClient open(String url) throws Throwable{
		HttpClient http= new HttpClient();
		http.connect(url);
		return http;
	}
	public final void connect(String url) throws Throwable{
		try{
			// The watchdog starts first so that readWithTimeout deadlines are enforced. On
			// failure, close cancels it and closes any stream already opened before the exception
			// is rethrown.
			watchdog= ThrottledTimerTask.scheduleRepeating( this, 1000, 1000 );
			streamConnection=(StreamConnection) Connector
					.open(url, Connector.READ_WRITE);
			output=streamConnection.openOutputStream();
			input=streamConnection.openInputStream();
		}catch(Throwable t){
			close();
			throw t;
		}
	}

	public final char readChar(){
        String line=readLineRaw();
        // Returns 0 at end of stream or for an empty line.
        if(line==null || line.length()<1)
            return 0;
        return line.charAt(0);
    }
	public final boolean readFully(byte[] buf, int offset, int length)  {
		if(lastProgressTime==0){
			lastProgressTime=Util.currentMillis();
			if(listener!=null)
				listener.onProgress( this, 0, length);
		}
		try{
			// Each read asks for at most the larger of length/20 and 4096 bytes. For example,
			// 200000 bytes are read in steps of 10000, giving about 20 progress checks. Progress
			// is reported at most every 200 ms, or every 500 ms for content over 30000 bytes.
			int block = length/20 >4096 ? length/20 : 4096;
			int progThreshold=contentLength>30000 ? 500:200;
			for( int o=0; o < length; ){
				if(aborted || timedOut ) return false;
				touchActivity();
				int limit = length-o;
				int read= (limit>block ? block: limit);
				if(listener!=null 
						&& Util.currentMillis()-lastProgressTime>= progThreshold){
					if(!listener.onProgress( this, o, length ))
						aborted=true;
					lastProgressTime=Util.currentMillis();
				}
				// read may return fewer bytes than requested, so the offset advances by the actual
				// count; -1 ends with false.
				read= inputStream.read( buf, offset+o, read );
				if(read<0)
					return false;
				o += read;
				bytesRead +=read;
			}
		}catch(Throwable t){
			return false;
		}
		// The final 100 % report is sent only when the whole announced content has been read.
		if(listener!=null && bytesRead==contentLength)
			listener.onProgress( this, length, length);
		return true;
	}
	public final byte[] readBytes( int length) {
		byte value[] = new byte[ length ];
		if( !readFully( value, 0, length ))
			return null;
		return value;
	}
	public final byte[] readAll(){
		// Reads the rest of the announced content in one array; an unknown length gives null.
		int capacity=getRemaining();
		if( getRemaining()<0)
			return null;
		return readBytes( capacity );
	}
	public final int readLineInt( int defaultValue) {
		String value=readLineRaw();
		return Util.parseIntOrDefault( value, defaultValue );
	}
	public final String readLine(boolean utf8){
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try{
			// Reads up to LF and drops CR bytes; each byte consumed, including the LF, counts
			// toward bytesRead. Example: "42\r\n" returns "42" and adds 4. Immediate end of stream
			// returns null, and a final line without LF is still returned.
			int read = inputStream.read();
			if(read==-1) return null;
			do{
				bytesRead++;
				if(read==10){	//newline
					break;
				}else if(read!=13){  //carriage return
					out.write(read);
				}
			}while((read=inputStream.read())!=-1);
			byte[] result=out.toByteArray();
			out.close();
			return Util.decodeString( result, 0, result.length, utf8 );
		}catch(Throwable t){
        	return null;
        }
    }
	public final String readLineRaw(){
		return readLine(false);
	}

	public final String readLineEncoded(){
		return readLine(true);
	}

	public final int readWithTimeout( int timeout, boolean line, byte[] buffer, int max){
		int index=0;
		try{
			// The deadline is enforced by the watchdog, which closes the connection so the blocked
			// read throws. A negative timeout leaves the previous deadline in place.
			if(timeout>=0)
				readDeadline=Util.currentMillis()+timeout;
			while(index<max){
				if(availableCount>0)
					availableCount--;
				int c = input.read();
				// End of stream returns -1 even if some bytes were already stored, and those bytes
				// are dropped.
				if( c<0){
					index=-1;
					break;
				}else {
					// In line mode, a LF or 0 byte ends the read and is not stored.
					if(line && (c<=0 || c==10))
						break;
				}
				buffer[ index++ ] =(byte)(c & 0xff);
			}
			readDeadline=0;
		}catch(Throwable t){
			index=-1;
			readDeadline=0;
		}
		return index;
	}
	public final String readLineTimeout(int timeout) {
		// Lines are limited to 256 bytes and decoded with the platform default charset.
		byte[] buffer = new byte[256];
		int bytesRead2=readWithTimeout( timeout, true, buffer, 256);
		if(bytesRead2<0)
			return null;
		return new String(buffer, 0, bytesRead2);
	}
	public void run() {
		if(checkUrl!=null){
			performCheck();
		}else{
			execute();
		}
	}
	private void selectServer() {
		if( Settings.fixedServer>0){
			Settings.currentServer=Settings.fixedServer;
			return;
		}
		// A saved server from the other group (normal versus alternate) is discarded.
		if( Settings.altServers?Settings.currentServer<5:Settings.currentServer>=5)
			Settings.currentServer=0;
		// On the first request per run, server 4 is dropped, so it serves only as findServer's
		// last fallback.
		if(!serverChecked){
			serverChecked=true;
			if(Settings.currentServer==4)
			Settings.currentServer=0;
		}
		if(Settings.currentServer==0){
			// Picks 1 to 3, or 5 to 7 for alternate servers, then lets findServer confirm or
			// replace it before saving.
			Settings.currentServer = Util.randomInRange( 1, 3 );
			if( Settings.altServers)
				Settings.currentServer+=4;
			findServer();
			Settings.save();
		}
	}
	public static void writeByte(byte[] data, int i, int value) {
		data[i+0]=(byte) (value & 0xff);
	}
	/**
	 * http-layer-error
	 * if ==0 no error
	 * @param i
	 */
	public final void setErrorCode( int i) {
		errorCode=i;
	}
	/**sets all protocol specific headers.
	 * @return
	 */
	private boolean setRequestHeaders(){
		try{
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("X-User-Agent1", "MapClientMobile ("+ DeviceInfo.appVersion +") ("+ DeviceInfo.deviceModel +")");
			connection.setRequestProperty("X-User-Agent2", DeviceInfo.platformName );
			connection.setRequestProperty("X-User-Agent3", DeviceInfo.deviceLabel );
			if (Settings.gpsSensor!=null){
				// The device class is sent as six hex digits.
				connection.setRequestProperty("X-GPS-Sensor", Settings.gpsSensor+" DC="+Util.toHexString( Settings.gpsDeviceClass, 6));
			}  
			connection.setRequestProperty("Accept", "application/octet-stream,application/geoversum,*/*");
			return true;
		}catch(IOException e){
			return false;
		}
	}
	public static void writeInt32LE(byte[] data, int i, int value) {
		// Example: 0x04030201 is stored as bytes 01 02 03 04.
		data[i+0]=(byte) (value & 0xff);
		data[i+1]=(byte) ((value >> 8)&0xff);
		data[i+2]=(byte) ((value >> 16)&0xff);
		data[i+3]=(byte) ((value >> 24)&0xff);
	}
	/**
	 * allows 120 s timeout while connecting and sending
	 */
	public final void markLongTimeout(){
		longTimeout=true;
	}
	public static void writeString(byte[] data, int i, String name, int max) {
		byte[] newBytes = Util.stringToUtf8Bytes( name);
		// A negative max, or one past the end, copies all UTF-8 bytes; otherwise only the first
		// max bytes are copied.
		if( max<0 || max>newBytes.length)
			max=newBytes.length;
		System.arraycopy( newBytes, 0, data, i, max );
	}
	public final void setPostData( byte[] value, int length) {
		// length may be smaller than the array; only the first length bytes are sent.
		postData=value;
		postDataLength=length;
	}
	public static void writeInt16LE(byte[] data, int i, int value) {
		data[i+0]=(byte) (value & 0xff);
		data[i+1]=(byte) ((value >> 8)&0xff);
	}
	public final void start(){
		// Flags are reset before the thread starts so a finished client can be run again.
		aborted=false;
		failed=false;
		timedOut=false;
		startTime=Util.currentMillis();
		Threads.create( this ).start();
	}

	public static void openUpdatePage(){
		try{
			String url= "http://www.maps.example/install/update?"+buildCommonQuery();
			System.out.println(url);
			// The app exits even if opening the page fails.
			CMidlet.instance.platformRequest(url);
		}catch( Throwable t ){
		}
		CMidlet.notifyExit();
	}
	public final void onTimer( Timer timer2) {
		// Both timers report to this one listener, so they are told apart by identity.
		if( timer2==timer)
			checkTimeout( timer2);
		if( timer2==watchdog)
			checkReadDeadline(timer2);
	}
	private void checkReadDeadline(Timer watchdog2) {
		// Closing the connection makes a blocked read in readWithTimeout throw, which ends the
		// read with -1.
		if(readDeadline!=0 && (readDeadline-Util.currentMillis()<0)){
			watchdog2.cancel();
			close();
		}
	}
	public final void checkTimeout( Timer timer2) {
		if(failed || timedOut)
			return;
		// An abort is reported at most once, because failed stops later ticks.
		if(aborted){
			failed=true;
			notifyListener(10002);
		}
		if(searching)
			return;
		synchronized(lock){
			int maxAge=60000;
			switch(state){	
			case 0:
				maxAge=60000;
				break;
			case 1:
				maxAge=30000;
				break;
			default :
				maxAge=20000;
			}
			// Example: in stage 1 without the long timeout, a request idle for 30 s is ended with
			// 10006. The long timeout extends only stages 0 and 1 to 120 s.
			if(longTimeout && state<2)
				maxAge=120000;
			if(Util.currentMillis()-lastActivityTime<maxAge) return;
			timer2.cancel();
			timedOut=true;
			int errorCode;
			switch(state){	
			case 0:
				errorCode=10005;break;
			case 1:
				errorCode=10006;break;
			default :
				errorCode=10007;
			}
			notifyListener(errorCode);
		}
	}
	public final void touchActivity(){
		lastActivityTime=Util.currentMillis();
	}

	/**get cookie from response and store it
	 * 
	 * @return
	 */
	private boolean captureCookie() {
		String id=getSessionCookie();
		// If the response has no session cookie, the previous one is kept.
		if(id==null)
			return false;
		sessionCookie=id;
		return true;
	}
	/**write post body
	 * no encoding of binary posts
	 */
	private boolean writePostBody() {
		boolean success=true;
		byte[] bytes=null;
		int length;
		try{
			if(postData!=null){
				bytes=postData;
				length=postDataLength;
				// Binary bodies are sent unencoded as octet-stream; text bodies are form-encoded.
				connection.setRequestProperty("Content-Type","application/octet-stream" );
			}else{
				ByteArrayOutputStream bos = new ByteArrayOutputStream(512);
				PrintStream ps = new PrintStream(bos);
				ps.print(requestBody);
				ps.flush();
				bytes=bos.toByteArray();
				length=bytes.length;
				ps.close();
				bos.close();
				connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded" );
			}
			connection.setRequestProperty("XContent-Length", "" + length );
		}catch(IOException e){
			return false;
		}

		OutputStream outputStream;
		try {
			outputStream = connection.openOutputStream();
		} catch (IOException e) {
			return false;
		}
		try{
			int lastNotify=Util.currentMillis();
			if(listener!=null && postData!=null)
				listener.onProgress( this, 0, length);
			// The body is written in blocks of at least 4096 bytes. Progress callbacks are made
			// only for binary posts, at most every 200 ms.
			final int block = length/20 >4096 ? length/20 : 4096;
			for(int o=0; o<length;){
				if(aborted || timedOut ){
					success=false;
					break;
				}
				touchActivity();
				int packet=length-o;
				if(packet>block) packet=block;
				if(listener!=null && postData!=null && Util.currentMillis()-lastNotify>= 200){
					if(!listener.onProgress( this, o, length))
						aborted=true;
					lastNotify=Util.currentMillis();
				}
				outputStream.write( bytes, o, packet );
				o += block;
			}
			if(listener!=null){
				listener.onProgress( this, length, length);
			}
		}catch(IOException e){
			success=false;
		}
		try {
			outputStream.close();
		} catch (IOException e) {}
		return success;
	}
	public final boolean writeAndFlush( byte[] requestBytes, int i, int j) {
		boolean success=true;
		try{
			// Flushes right away so the data goes out before a reply is read.
			output.write( requestBytes, i, j );
			output.flush();
		}catch(Throwable e){
			success=false;
		}
		return success;
	}
	public final boolean write( byte[] plain, int i, int j) {
		boolean success=true;
		try{
			output.write( plain, i, j);
		}catch(Throwable e){
			success=false;
		}
		return success;
	}

	public final boolean writeText(String request){
		// A null byte array from the conversion ends with false and writes nothing.
		byte[] requestBytes = Util.stringToUtf8Bytes( request );
        if( requestBytes==null )
            return false;
		
		return writeAndFlush(requestBytes,0,requestBytes.length);
	}
}
