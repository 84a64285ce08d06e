package adobe.robohelp.server;

import java.io.OutputStream;

import org.apache.log4j.Logger;

//Implement circular buffer which used as part of copy and transform algorithm
class CircularArray {
		private static final Logger logger = Logger.getLogger(CircularArray.class.getName());
		byte[] byteBuff;
		int nFront;
		int nCurSize;
		int nBufSize;
		
		public CircularArray(int nBufSize) {
			this.nBufSize = nBufSize;
			byteBuff = new byte[nBufSize];
			nCurSize = 0;
			nFront=0;
		}

		//append data data[offset:offset+len] to array tail 
		public void Append(byte[] data, int offset, int len, OutputStream out) {

			// An invalid range is ignored without writing anything. A negative len appends
			// nothing.
			if ((data == null) ||
				((offset + len) > data.length) ||
				(offset < 0))
				return;
			
			try {
				for (int i=offset; i<(offset + len);i++)
				{
					// When full, the oldest byte goes to out before the new one is stored, so the
					// buffer holds the last nBufSize bytes. Example: with size 3, "abcde" writes
					// "ab" and keeps "cde".
					if(nCurSize==nBufSize) {
						out.write(byteBuff[nFront]);
						nFront=(nFront+1)%nBufSize;
						nCurSize--;
					}
					//put new character 
					byteBuff[(nFront + nCurSize) % nBufSize] = data[i];
					nCurSize++;
				}
			} catch (Exception ex) {
				// A write failure stops the copy and the remaining bytes are dropped.
				logger.warn("", ex);
			}
		}
		//get current size
		public int getCurSize(){
			return(nCurSize);
		} 
		//get current buffer content
		public byte[] getCurBuff(){
			byte[] curBuff = new byte[nCurSize];
			for(int i = 0; i < nCurSize;i++)
			{
				curBuff[i] = byteBuff[(nFront + i) % nBufSize];
			}
			return (curBuff);
		} 
	};
