/*
 * Puts a read cache in front of another IRandomAccessReader. Reads are served from an in-memory
 * buffer of bufferSize bytes, and refills run on the IOScheduler pool through one IORequest, which
 * leads to executeIORequest. primaryChunk is the only chunk ever requested; once it is filled, its
 * array is swapped with the current buffer instead of copied. read and write copy out of the
 * buffer, call locateChunk when they run past its end, and then prefetch the next chunk in the
 * current direction. ioRequest is the monitor whose state and wait coordinate the caller with the
 * worker thread.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class ScheduledRandomAccessReaderWrapper implements IIOTarget,IRandomAccessReader,IRandomAccessWriter {
	public final static int DEFAULT_BUFFERSIZE=1024*64;
	public final static int DEFAULT_READAHEADTRIGGER=1024*32;
	/**
	 * With 0, the padding steps in locateChunk and prefetch leave positions unchanged.
	 */
	public final static int BUFFERPADDING=0;

	private long position=0;
	private int bufferSize=DEFAULT_BUFFERSIZE;
	private int readAheadTrigger=DEFAULT_READAHEADTRIGGER;
	/**
	 * prefetch treats 1 as forward and any other value as backward.
	 */
	private int direction=1;
	private IRandomAccessReader reader=null;
	private IMediaStream mediaStream=null;
	private long fileLength=0;
	private IORequest ioRequest=null;
	private FileChunk primaryChunk=null;
	private byte[] buffer=null;
	private int bufferLength=0;
	/**
	 * -1 means no chunk has been installed yet.
	 */
	private long bufferStart=-1;
	/**
	 * Set once a prefetch is issued, and cleared when locateChunk installs a chunk or the
	 * direction changes, so each buffer triggers at most one prefetch.
	 */
	private boolean prefetchPending=false;
	/**
	 * requestedChunk is the chunk the worker reads next. readyChunk is a chunk the worker filled
	 * with at least one byte, and locateChunk consumes it.
	 */
	private FileChunk requestedChunk=null;
	private FileChunk readyChunk=null;
	private IOScheduler ioScheduler=null;
	private boolean opened=false;

	/**
	 * fileLength is taken once from the wrapped reader. The chunk and the buffer each hold
	 * bufferSize bytes.
	 */
	public ScheduledRandomAccessReaderWrapper(IMediaStream mediaStream,IRandomAccessReader reader,int bufferSize,int readAheadTrigger) {
		this.reader=reader;
		this.mediaStream=mediaStream;
		this.fileLength=reader.length();
		this.ioRequest = new IORequest(this);
		if(mediaStream!=null) {
			ioScheduler = mediaStream.getStreams().getVHost().getIOScheduler();
		}
		this.bufferSize=bufferSize;
		this.readAheadTrigger=readAheadTrigger;
		primaryChunk = new FileChunk(0,this.bufferSize);
		primaryChunk.allocate();
		buffer=new byte[this.bufferSize];
	}

	/**
	 * Waits for any request still running, then queues a read at offset 0.
	 */
	public void open()
			throws IOException
	{
		opened=true;
		awaitIO(-1);
		primaryChunk.setPos(0);
		requestedChunk=primaryChunk;
		ioScheduler.execute(ioRequest);
	}

	public void close()
	{
		boolean isBusy=false;
		synchronized(ioRequest){
			// While a request may still be running, close only clears opened, so executeIORequest
			// returns early if it has not started; otherwise it waits for the worker and then
			// clears the flag.
			if(ioRequest.getState()!=2) {
				this.opened=false; // if in executeIORequest, opened should fail
				isBusy=true;
			}
		}
		if(!isBusy){
			awaitIO(-1);
			synchronized(ioRequest){
				this.opened=false;
			}
		}
	}

	/**
	 * Runs on a pool thread. It reads up to the chunk's array length from the chunk's position and
	 * publishes the chunk only if it got bytes, so a failed or empty read leaves readyChunk null
	 * and locateChunk logs an error.
	 */
	public void executeIORequest() {
		
		if(!opened) {
			return;
		}
		
		if(reader==null) {
			return;
		}
		
		FileChunk chunk = requestedChunk;
		
		int st = 0;
		
		if(chunk!=null) {
			byte[] b = chunk.getBuffer();
			int l = b.length;
			try
			{
					long pos = chunk.getPos();
					reader.seek(pos);
					st = reader.read(b,0,l);
					chunk.setLength(st);
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(FileChunk.lastIndexOf(-24 - -50, "")+e.toString());
				e.printStackTrace();
			}
			if(st>0) {
				readyChunk = chunk;
			}
		}

	}

	// with pos>=0 retargets a pending request; otherwise waits until the running request is done
	private final boolean awaitIO(long pos) {
		// State 1 means queued but not yet run: moving the chunk's position lets that queued read
		// fetch the new spot without another submission, and true tells the caller so.
		if(pos>=0) {
			synchronized(ioRequest) {
				if(ioRequest.getState()==1 && requestedChunk!=null) {
					requestedChunk.setPos(pos);
					return true;
				}
			}
		}
		try {
			synchronized(ioRequest) {
				// Any state other than 0 blocks; the client counters bracket the wait.
				if(ioRequest.getState()!=0) {

					Client client=null;
					if(mediaStream!=null) {
						client=(Client)mediaStream.getClient();
					}
					
					if(client!=null){
						client.touch();
						client.incWaitingForIOCount();
					}
					
					ioRequest.wait();

					if(client!=null){
						client.touch();
						client.decWaitingForIOCount();
					}
					
				}					
			}
		} catch(Exception e){
			WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(FileChunk.lastIndexOf(33 * 31, "")+e.toString());
		}
		return false;
	}

	// makes the chunk holding pos the current buffer, issuing one read if needed
	private final boolean locateChunk(long pos,int length) {
		boolean issuedIO=false;

		while(true) {

			// Waits out any outstanding read first, so that readyChunk is stable.
			awaitIO(-1);

			FileChunk chunk = readyChunk;
			if(chunk!=null) {
				long cpos = chunk.getPos();
				long cl = chunk.getLength();
				// A chunk that does not cover pos is dropped; readyChunk is cleared either way.
				if(pos<cpos || pos>=cpos+cl)
					chunk=null;
				readyChunk=null;
			}

			if(chunk!=null) {
				bufferLength=chunk.getLength();
				bufferStart=chunk.getPos();
				// Swaps arrays: the old buffer becomes the chunk's array for the next background
				// read.
				byte[] b = buffer;
				buffer=chunk.getBuffer();
				chunk.setBuffer(b);
				prefetchPending=false;
				return true;
			}
			else if(issuedIO==true) {
				WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(
						Base64.endsWith("", 893 / 151)
								+ reader.getMediaName() + Base64.endsWith("", 56 - -48) + pos + "" + length);
				break;
			}

			long newpos = pos;
			
			// Example with bufferSize 65536. Backward from bufferStart 131072: pos 70000 gives
			// 65536, and pos 10000 gives 10000. Forward from bufferStart 0: pos 100000 gives
			// 65536, and pos 200000 (past 131072) gives 200000.
			if(newpos<bufferStart) {
				newpos = bufferStart-bufferSize; 
				if(pos<newpos)
					newpos=pos;
			}
			else {
				newpos = bufferStart+bufferSize;
				if(pos>=newpos+bufferSize)
					newpos=pos;
			}
			
			if(newpos-BUFFERPADDING<0)
				newpos=0;
			else
				newpos-=BUFFERPADDING;
			
			// Clamps so that the chunk ends at fileLength: with fileLength 100000, a newpos of
			// 65536 becomes 34464.
			if((newpos+BUFFERPADDING)+bufferSize>fileLength)
				newpos=fileLength-bufferSize;
			else
				newpos+=BUFFERPADDING;

			primaryChunk.setPos(newpos);
			requestedChunk=primaryChunk;
			ioScheduler.execute(ioRequest);
			issuedIO=true;
		}

		return false;
	}

	public long getFilePointer() {
		return position;
	}

	/**
	 * Forward, once pos passes bufferStart+readAheadTrigger it requests the next chunk; with
	 * bufferStart 0 and trigger 32768, pos 40000 requests 65536. Backward, it requests the chunk
	 * before once pos drops below bufferStart+readAheadTrigger.
	 */
	private final void prefetch(long pos) {
		long prefetchPos=-1;
		if(direction==1) {
			if(pos>bufferStart+readAheadTrigger)
				prefetchPos=bufferStart+bufferSize-BUFFERPADDING;
		}
		else {
			if(pos<bufferStart+readAheadTrigger)
				prefetchPos=bufferStart-bufferSize+BUFFERPADDING;
		}
		if(prefetchPos!=-1) {
			if(prefetchPos<BUFFERPADDING)
				prefetchPos=0;
			else
				prefetchPos-=BUFFERPADDING;
			
			if((prefetchPos+BUFFERPADDING)+bufferSize>fileLength)
				prefetchPos=fileLength-bufferSize;
			else
				prefetchPos+=BUFFERPADDING;
			
			// Applied after the end clamp, so a file shorter than bufferSize is read from 0.
			if(prefetchPos<0)
				prefetchPos=0;
			
			// Nothing is done when the target is the current buffer. If a request is still queued,
			// awaitIO moves it to the new position and no second request is submitted.
			if(prefetchPos!=bufferStart && !awaitIO(prefetchPos)) {
				primaryChunk.setPos(prefetchPos);
				requestedChunk=primaryChunk;
				ioScheduler.execute(ioRequest);
			}
			
			prefetchPending=true;
		}
	}

	public int getDirecton() {
		return direction;
	}

	public void setDirecton(int direction) {
		
		boolean fChanged = (this.direction!=direction);
		
		this.direction=direction;
		
		// A change of direction clears the pending flag so that prefetch runs for the new
		// direction.
		if(fChanged) {
			prefetchPending=false;
		}
		
		if(!prefetchPending) {
			prefetch(position);
		}
		
	}

	public void seek(long pos) {
		position=pos;
	}

	/**
	 * Same buffer walk as read, but the bytes go to b.write with channel and ts. The return value
	 * is the sum of b.write's results, or -1 if nothing moved before a fetch failed.
	 */
	public int write(IFasterByteArrayOutputStream b,int off,int len,int channel, int ts)
	{
		if(reader==null){
			return -1;
		}

		if(fileLength<=0||position>=fileLength){
			return -1;
		}

		if(len==0)
			return 0;

		if((position+len)>fileLength){
			len=(int)(fileLength-position);
		}

		// The first call waits for open's initial read to finish.
		if(bufferStart<0) {
			awaitIO(-1);
		}

		int s=0;
		while(true){
			if(bufferStart>=0&&position>=bufferStart&&(position+len)<=(bufferStart+bufferLength)) {
				s+=b.write(buffer,(int)(position-bufferStart),len,off,channel,ts);
				position+=len;
				off+=len;
				break;
			}

			// Partial hit: it passes on the rest of the buffer, then loops to fetch the next chunk
			// for the remainder.
			if(position>=bufferStart&&(position+1)<=(bufferStart+bufferLength)){
				int l=bufferLength-(int)(position-bufferStart);
				s+=b.write(buffer,(int)(position-bufferStart),l,off,channel,ts);
				position+=l;
				len-=l;
				off+=l;
				continue;
			}

			if(!locateChunk(position,len)){
				if(s==0){
					s=-1;
				}
				break;
			}
		}

		if(!prefetchPending){
			prefetch(position);
		}

		return s;
	}

	/**
	 * Copies up to len bytes from the cached buffer, fetching chunks as needed. It returns the
	 * count copied, or -1 at end of file or when the first fetch fails.
	 */
	public int read(byte[] b,int off,int len)
	{
		if(reader==null){
			return -1;
		}

		if(fileLength<=0||position>=fileLength){
			return -1;
		}

		if(len==0)
			return 0;

		// len is clipped at the end of the file: position 99000 with fileLength 100000 limits a
		// request to 1000 bytes.
		if((position+len)>fileLength){
			len=(int)(fileLength-position);
		}

		int ol=len;

		int s=0;

		if(bufferStart<0) {
			awaitIO(-1);
		}

		while(true){
			if(bufferStart>=0&&position>=bufferStart&&(position+len)<=(bufferStart+bufferLength)){

				int sp = (int)(position-bufferStart);

				System.arraycopy(buffer,sp,b,off,len);
				position+=len;
				s+=len;

				break;
			}

			if(position>=bufferStart&&(position+1)<=(bufferStart+bufferLength)){
				int l=bufferLength-(int)(position-bufferStart);
				System.arraycopy(buffer,(int)(position-bufferStart),b,off,l);
				position+=l;
				len-=l;
				off+=l;
				s+=l;
				continue;
			}

			// On failure after a partial copy, it returns the bytes already copied.
			if(!locateChunk(position,len)){
				if(s==0){
					s=-1;
				}
				break;
			}
		}

		if(!prefetchPending){
			prefetch(position);
		}

		return s;
	}

	/**
	 * These accessors pass straight through to the wrapped reader.
	 */
	public boolean exists() {
		return reader.exists();
	}

	public String getBasePath() {
		return reader.getBasePath();
	}

	public String getMediaExtension() {
		return reader.getMediaExtension();
	}

	public String getMediaName() {
		return reader.getMediaName();
	}

	public String getPath() {
		return reader.getPath();
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension) {
		
	}

	public boolean isOpen() {
		return reader.isOpen();
	}

	public long length() {
		return reader.length();
	}

	public long lastModified() {
		return reader.lastModified();
	}

}
