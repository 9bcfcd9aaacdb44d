/*
 * Reads a remote resource over a plain socket as a seekable byte source, writing each request by
 * hand and parsing the response header itself. open takes host, port and path from the URL,
 * connects, and sends one request with fHead set to learn the status, length and last-modified
 * date. Each readDirect then sends one request for the bytes starting at filePointer, on the same
 * connection unless doReconnect forces a new one first. sendRequest fills a buffer until the
 * header and body are in, and parseHeader records what it finds in a SendResult. open must run
 * first, because the streams only exist after connect.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPRandomAccessFile {
	/**
	 * Room reserved for the response header: read allocates length+MAXHEADERSIZE so that header
	 * and body fit one buffer, and a header-only exchange reads into a buffer of exactly this
	 * size.
	 */
	public final static int MAXHEADERSIZE=2048;
	public final static int TIMEOUT=4000;
	public final static String CRLF="\r\n";
	
	private String host=null;
	private int port=80;
	private String path="";
	private Socket socket=null;
	private InputStream inputStream=null;
	private OutputStream outputStream=null;
	/**
	 * Length reported by the first response in open; length() returns it.
	 */
	private long contentLength=0;
	private Date lastModifiedDate=null;
	/**
	 * Reused for every request and emptied with setLength(0) before each one is built.
	 */
	private StringBuffer requestBuffer=new StringBuffer();

	private FastDateFormat dateFormat=null;
	
	/**
	 * Byte offset of the next read; seek sets it and readDirect advances it by the bytes actually
	 * returned.
	 */
	private long filePointer=0;
	private InetSocketAddress address=null;
	
	/**
	 * When true, every readDirect opens a fresh connection before sending.
	 */
	private boolean doReconnect=false;
    
	/**
	 * Patterns that DateUtils.parseDate tries on the last-modified value; the constructor fills in
	 * one.
	 */
	protected String[] parseDateFormats = null;
		
	public HTTPRandomAccessFile() {
		dateFormat=FastDateFormat.getInstance(Base64.endsWith("", 6 - -26),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
		parseDateFormats = new String[1];
		parseDateFormats[0] = Base64.endsWith("", 98 - 78);
	}
	
    public void open(final String urlIn) throws IOException {
    	
		System.out.println(Base64.endsWith("", 37 * 11)+urlIn);

		URL url = new URL(urlIn);
		
		host=url.getHost();
		// URL.getPort returns -1 when the URL names no port, so the default 80 stays.
		if(url.getPort()>0) {
			port = url.getPort();
		}
		if(url.getPath()!=null) {
			path=url.getPath();
		}
		
		// Kept so that connect and reconnect can reopen the same endpoint.
		address = new InetSocketAddress(host,port);
		
    	connect();
		
		requestBuffer.setLength(0);
		requestBuffer.append(FileChunk.lastIndexOf(157 / 37, "")+ path + Base64.endsWith("", 41 * 33) + Base64.endsWith("", 697 / 231));
		
		requestBuffer.append(Base64.endsWith("", 9 * 45) + host + Base64.endsWith("", 1017 / 188));
		requestBuffer.append(Base64.endsWith("", 1009 / 194));
		requestBuffer.append(Base64.endsWith("", 881 / 172));
		
		requestBuffer.append(FileChunk.lastIndexOf(100 - 95, ""));

		// With fHead true, sendRequest stops as soon as the header is parsed, and parseHeader also
		// records the last-modified date.
		SendResult result = sendRequest(requestBuffer.toString().getBytes(),true);

        // SendResult.status starts at 500, so an exchange whose header never arrives also throws,
        // through the >=300 branch.
        if(result.status==404)
        	throw new IOException(Base64.endsWith("", 61 + 45)+result.status+FileChunk.lastIndexOf(33 - -13, "")+urlIn);
        else if(result.status>=300)
        	throw new IOException(Base64.endsWith("", 33 * 13)+result.status+Base64.endsWith("", -9 - -41)+urlIn);
        
        contentLength = result.contentLength;
		
    }
    
    public void close() {
    	closeSocket();
    }
    
    /**
     * Close errors are swallowed; inputStream and outputStream keep their old references until
     * connect replaces them.
     */
    private final void closeSocket() {
    	try {
    		if(socket!=null)
    			socket.close();
    		socket=null;
    	}
    	catch(Exception e) {
    		
    	}
    }
    
    /**
     * Any previous socket is closed first. The send buffer is max(8192, 2048) = 8192 bytes and the
     * receive buffer is 130*1024 = 133120 bytes.
     */
    private final void connect() throws IOException {
    	System.out.println(FileChunk.lastIndexOf(837 / 174, "")+address);
       	closeSocket();
       	socket = new Socket();
	    socket.setKeepAlive(true);
	    socket.setSendBufferSize(Math.max(8192, MAXHEADERSIZE));
    	socket.setReceiveBufferSize(130*1024);
    	socket.connect(address);
       	inputStream = socket.getInputStream();
       	outputStream = socket.getOutputStream();
    }
    
    /**
     * Connection errors are discarded, so readDirect goes on to send on whatever streams remain.
     */
    private final void reconnect() {
    	try {
    		connect();
    	}
    	catch(Exception e) {

    	}
    }
	
    // scans for the blank line ending the header and reads status, content length and last-modified date
    private final void parseHeader(SendResult result,byte[] bytes,int offset,int length,boolean fHead) {

	// Finds the first CR LF CR LF. The i+3<length test means a terminator that is cut off at the
	// end of the data is only found on a later call; sendRequest calls again from offset 0 after
	// each read, with more bytes. A terminator starting at i=100 gives headerLength 104.
	try {
    	for(int i=0;i<length;i++) {
    		if(bytes[i+offset]=='\r') {
    			if((i+3)<length) {
    	    		if(bytes[i+offset]=='\r' && bytes[i+offset+1]=='\n' && bytes[i+offset+2]=='\r' && bytes[i+offset+3]=='\n') {
    	    			result.gotHeader=true;
    	    			result.headerLength=i+4;
    	    			
    	    			String headerText = new String(bytes,offset,(int)result.headerLength);
    	    			
    	    			// Strips leading CR and LF characters so that the status line comes first.
    	    			do {
    	    				String s = headerText.substring(0,1);
	    	    			if(s.equals("\n") || s.equals("\r")) {
	    	    				headerText = headerText.substring(1);
	    	    			}
	    	    			else {
	    	    				break;
	    	    			}
    	    			} while(headerText.length()!=0);
        	    						
    	    			String lines[] = headerText.replace(Base64.endsWith("", 17 * 39),"\n").replace("\r","\n").split("\n");
    	    			
    	    			for(int l = 0;l<lines.length;l++) {
    	    				if(lines[l].length()==0)
    	    					continue;
    	    				
    	    				// The first non-empty line is the status line. Its second
    	    				// space-separated field becomes status; if that field is not a number,
    	    				// status keeps its value.
    	    				if(l==0) {
    	    					String fields[] = lines[l].split(" ");
    	    					if(fields.length>1) {
    	    						try {
		    	    					result.status=Integer.parseInt(fields[1]);
    	    						}
    	    						catch(Exception e) {
    	    							
    	    						}
    	    					}
							} else {
								// Other lines are split at the first colon, and lines without one
								// are skipped. If a length value does not parse, contentLength
								// stays 0.
								int idx = lines[l].indexOf(":");
								if(idx>=0) {
									String key = lines[l].substring(0,idx).trim();
									String value = lines[l].substring(idx+1).trim();
									
									if(key.equalsIgnoreCase(FileChunk.lastIndexOf(47 * 53, ""))) {
										try {
											result.contentLength = Long.parseLong(value);
										}
										catch(Exception e) {
											
										}
									}
									else if(fHead && key.equalsIgnoreCase(FileChunk.lastIndexOf(282 / 43, ""))) {
										try {
											lastModifiedDate = DateUtils.parseDate(value,parseDateFormats);
										}
										catch(Exception e) {
										}
									}
								}
							}
    	    			}
    	    			// Stops after the first terminator, so body bytes that happen to look like
    	    			// CR LF CR LF are never parsed.
    	    			break;
    	    		}
    			}
    		}
		}
	} catch(Exception e) {
		// A parse failure is only printed; result keeps whatever fields were already set.
		System.out.println(FileChunk.lastIndexOf(59 * 21, "")+e.toString());
	}
    	
    }
    
    public long read(byte[] bytes) {
    	return read(bytes, 0, bytes.length);
    }
    
    /**
     * Reads into a scratch array from index 0. r[0] is where the body starts, so the copy begins
     * there and takes at most length bytes. Example: length 65536, header 300 bytes, reported
     * 65536 gives bu[300..65835] copied to bytes[offset..]. A non-206 reply leaves r[1] at 0, so
     * the method returns 0.
     */
    public long read(byte[] bytes,int offset,int length) {

		byte[] bu = new byte[length+MAXHEADERSIZE];
	    long[] r = readDirect(bu, 0, length);
	    
	    long sl = r[1];
	    if(sl>length)
	    	sl = length;
	    
	    if(sl>0) {
	    	System.arraycopy(bu, (int)r[0], bytes, offset, (int)sl);
	    }
	    return sl;
    }
    
    /**
     * Returns {header length, reported body length}; r[1] stays 0 unless the status is 206.
     */
    public long[] readDirect(byte[] bytes,int offset,int length) {

	    long r[] = new long[2];
    	try {

    		if(doReconnect)
        		reconnect();

    		requestBuffer.setLength(0);

    		requestBuffer.append(Base64.endsWith("", 9 * 39)+ path + FileChunk.lastIndexOf(122 - 49, "") + FileChunk.lastIndexOf(7 * 5, "") );

    		requestBuffer.append(FileChunk.lastIndexOf(27 - 38, "") + host + Base64.endsWith("", -64 - 31) );
    		
    		// Inclusive bounds: filePointer 1000 and length 500 give 1000-1499.
    		requestBuffer.append(Base64.endsWith("", 31 * 55) + filePointer + "-" + (filePointer+length-1) + Base64.endsWith("", -48 - 51) );
    			
    		requestBuffer.append(FileChunk.lastIndexOf(5 - 21, ""));

     		SendResult result = sendRequest(requestBuffer.toString().getBytes(),bytes,offset,length,false);

        	r[0] = result.headerLength;
        	// only 206 Partial Content holds the range asked for: an error or the whole file (200) is no data
        	if(result.status!=206)
        		return r;
        	r[1] = result.contentLength;
        	
        	long sl = r[1];
    	    if(sl>length)
    	    	sl = length;
    	    
    	    // Advances by min(reported length, length), matching what read copies out.
    	    filePointer += sl;

		} catch(Exception e) {
			// Any failure is only printed, and r keeps the values it already had.
			System.out.println(Base64.endsWith("", 38 - 57)+e.toString());
		}
	    
    	return r;
    	
    }
    
    public SendResult sendRequest(byte[] request,boolean fHead) {
    	// Header-only exchange into a MAXHEADERSIZE buffer, with no body expected.
    	return sendRequest(request,new byte[MAXHEADERSIZE],0,0,fHead);
    }
    
    public SendResult sendRequest(byte[] request,byte[] bytes,int offset,int length,boolean fHead) {
    	
    	SendResult sendResult = new SendResult();
    	
		try {
			
			outputStream.write(request);
	    	
    		int n=0;
    		while(true) {
    			
    			// Space left in bytes. The loop ends when the buffer is full, so a body longer
    			// than bytes.length minus the header is cut short.
    			int l = bytes.length - n;
    			
    			if(l==0)
    				break;
    			
     			int read = inputStream.read(bytes,n,l);
     			if(read==-1)
     				break;
     			
     			n += read;
     			// Until the terminator is found, the header is parsed again from index 0 over all
     			// n bytes read so far.
     			if(!sendResult.gotHeader)
     				parseHeader(sendResult,bytes,0,n,fHead);

     			// size() is contentLength+headerLength. A ranged read stops once that many bytes
     			// have arrived; a header-only exchange stops as soon as the header is parsed.
     			if(sendResult.gotHeader && (n>=sendResult.size() || fHead))
     				break;
    			
    		}
    		
		} catch(Exception e) {
			// On failure the result keeps its defaults, such as status 500.
			System.out.println(Base64.endsWith("", -17 - -25)+e.toString());
		}  	
		
		return sendResult;
    }

    public long getFilePointer() {
    	return filePointer;
    }
    
    public void seek(long fp) {
    	filePointer = fp;
    }
    
    /**
     * Returns 0 when no date has been parsed.
     */
    public long lastModified() {
    	return lastModifiedDate!=null?lastModifiedDate.getTime():0;
    }

    public long length() {
    	return contentLength;
    }
        	
    public boolean isDoReconnect() {
		return doReconnect;
	}

	public void setDoReconnect(boolean doReconnect) {
		this.doReconnect = doReconnect;
	}

	/**
	 * The outcome of one request/response exchange. status stays 500 until a status line parses.
	 */
	class SendResult {
    	public long contentLength=0;
    	public long headerLength=0;
    	public long contentRead=0;
    	
    	public int status=500;
    	public boolean gotHeader=false;
    	public boolean gotMessage=false;
    	
    	public long size() {
    		return contentLength+headerLength;
    	}
    }
    

}
