/*
 * Drives one USB oscilloscope device. connect loads its config, starts a reader thread and
 * exchanges start-up commands; the reader then turns incoming bytes into frames, and frames into
 * calibration tables, acknowledgements or scaled sample arrays. Bytes go from bulkTransfer into
 * the shared buffer queue, readFrame cuts them into OscFrame objects, and the reader dispatches on
 * the frame type. buildSetupCommand encodes the current settings as a 10-byte command, which is
 * both sent to the device and used to check that a data frame matches those settings.
 * awaitingCalibration and awaitingAck are raised by OffsetCalibrator and cleared by the reader
 * thread.
 */
package app.device2;

import android.util.ArrayMap;

import app.bus.DeviceType;
import app.context.ContextHolder;
import app.core.Channel;
import app.core.Device;
import app.log.Logger;
import common.util.Clock;
import app.util.NumberUtil;
import device.usb.UsbBulkDevice;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class OscDevice extends Device
{

  /**
   * Keeps the reader thread started in connect looping; updateChannels sets it false, which ends
   * the loop once the current bulkTransfer returns.
   */
  public boolean reading = false;
  public boolean awaitingCalibration = false;
  public boolean awaitingAck = false;
  public CalibratedDevice oscillo = null;
  public Thread flushThread;
  public byte[] pendingWrite;
  public Map<String, String> deviceNames = new ArrayMap<String, String>();

  /**
   * Bytes received but not yet consumed by readFrame; the reader loop and readFrame both lock on
   * this queue.
   */
  public final Queue<Byte> buffer = new LinkedList<Byte>();
  /**
   * Minimum number of buffered bytes before readFrame tries to parse a new header; it becomes 12
   * plus the payload length of the last 0xFF 0xFF header read.
   */
  public int expectedSize = 10;
  /**
   * A header already parsed whose payload was not fully buffered; the next readFrame call
   * completes it before anything else.
   */
  private OscFrame pendingFrame = null;

  /**
   * Long.MAX_VALUE marks that nothing has been written yet; sendBytes tests it explicitly because
   * now - Long.MAX_VALUE is negative and would never exceed 100.
   */
  public long lastWriteTime = Long.MAX_VALUE;
  /**
   * Guards pendingWrite and lastWriteTime for sendBytes and the threads it starts.
   */
  public final Object writeLock = new Object();

  @Override
  public Object getTag()
  {
    return (UsbBulkDevice) tag;
  }

  public void clearCallbacks ()
  {
    if (oscillo != null) {
      synchronized (oscillo.dataLock) {
        oscillo.dataMode0 = null;
        oscillo.dataMode1 = null;
      }
    }
  }

  /**
   * deviceNames maps the physical name checked in connect to the config code passed to
   * loadRawConfig.
   */
  public OscDevice( String code, String name, Object tag )
  {
    super( DeviceType.OSC, code, name, null );
    deviceNames.put( "Oscill_v1", "FD01" );
    deviceNames.put( "Oscill_v2", "FD02" );
    deviceNames.put( "Oscill_v3", "FD03" );
  }

  @Override
  public Channel createVirtualChannel( String code, int add )
  {
    return null;
  }

  /**
   * Besides the base update, this stops the reader thread by clearing reading.
   */
  @Override
  public void updateChannels()
  {
    super.updateChannels();
    reading = false;
  }

  @Override
  public void calibrate(Channel channel) {

  }


  @Override
  public void setChannelValues( Channel channel, double[] values )
  {
  }

  // writes at most once per 100 ms; writes arriving in between are coalesced and the last one is sent later
  public final void sendBytes( final byte[] data )
  {
    synchronized( writeLock )
    {
      Long now = new Date().getTime();

      // This branch writes immediately on its own thread. Otherwise data is parked in
      // pendingWrite, and a single flush thread (kept in flushThread) sends it once 100 ms have
      // passed since the last write.
      if (now - lastWriteTime > 100 || lastWriteTime == Long.MAX_VALUE) {
        // The spawned thread can take writeLock only after sendBytes releases it, so lastWriteTime
        // records when the write really happened.
        new Thread(new Runnable() {
          @Override
          public void run() {
            synchronized (writeLock) {
              ((UsbBulkDevice) tag).write(data);
              lastWriteTime = new Date().getTime();
            }
          }
        }).start();
      } else if (flushThread == null || !flushThread.isAlive()) {
        synchronized (writeLock) {
          pendingWrite = data;
        }

        // Worked case: calls at 0, 30 and 60 ms send the first at once, park the second and then
        // replace it with the third, so this thread sends only the 60 ms data at about 130 ms.
        flushThread = new Thread(new Runnable() {
          @Override
          public void run() {

            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              Logger.logDebugThrowable(e);
            }

            synchronized (writeLock) {
              // After the fixed 100 ms sleep, this waits in 10 ms steps until 100 ms have passed
              // since the latest write, including one made meanwhile by an immediate-write thread.
              while (new Date().getTime() - lastWriteTime < 100) {
                try {
                  Thread.sleep(10);
                } catch (InterruptedException e) {
                  Logger.logDebugThrowable(e);
                }
              }

              if( pendingWrite == null )
                return;

              ((UsbBulkDevice) tag).write(pendingWrite);
              lastWriteTime = new Date().getTime();
            }
          }
        });

        flushThread.start();

      } else {
        synchronized (writeLock) {
          // A flush is already pending, so the newer data replaces the parked bytes and the older
          // ones are never sent.
          pendingWrite = data;
        }
      }
    }
  }

  public boolean connect()
  {
    String deviceCode = "";
    if( deviceNames.containsKey( physName ) )
    {
      deviceCode = deviceNames.get(physName);
    }

    ContextHolder contextHolder = ContextHolder.getInstance();
    String[] strings = contextHolder.loadRawConfig(deviceCode);

    // Fewer than two config strings end the connection before any thread is started or byte
    // written; the first two strings configure the CalibratedDevice.
    if (strings.length < 2)
    {
      return false;
    }

    oscillo = new CalibratedDevice( 0, this, strings[0], strings[1], physName, 0.001d );
    oscillo.initialize();

    reading = true;

    final OscDevice osc = this;

    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {

        byte[] data = new byte[8192 ];

        while (reading) {
          // Reads up to 8192 bytes with a 50 ms timeout; a negative result from bulkTransfer adds
          // nothing, because the copy loop below does not run.
          int rsize = ((UsbBulkDevice) tag).connection.bulkTransfer(((UsbBulkDevice) tag).bulkInEndpoint, data, 8192, 50);
          osc.lastUpdateTime = Clock.now();

          synchronized (buffer) {
            for (int i = 0; i < rsize; i++) {
              buffer.add(data[i]);
            }
          }
          // Drains every complete frame now buffered before the next read.
          OscFrame frame = readFrame();
          while (frame != null) {
            if (frame.type == (byte) 0x20) {
              // Each 50-byte record holds three 8-byte doubles for mode 0, three for mode 1 and a
              // type byte at offset 48; byte 49 is not read.
              for (int i = 0; i < frame.length / 50; i++) {
                double min0 = NumberUtil.bytesToDouble(
                    Arrays.copyOfRange(frame.payload, i * 50, i * 50 + 8));
                double max0 = NumberUtil.bytesToDouble(
                    Arrays.copyOfRange(frame.payload, i * 50 + 8, i * 50 + 16));
                double step0 = NumberUtil.bytesToDouble(
                    Arrays.copyOfRange(frame.payload, i * 50 + 16, i * 50 + 24));

                double min1 = NumberUtil.bytesToDouble(
                    Arrays.copyOfRange(frame.payload, i * 50 + 24, i * 50 + 32));
                double max1 = NumberUtil.bytesToDouble(
                    Arrays.copyOfRange(frame.payload, i * 50 + 32, i * 50 + 40));
                double step1 = NumberUtil.bytesToDouble(
                    Arrays.copyOfRange(frame.payload, i * 50 + 40, i * 50 + 48));

                int calibType = frame.payload[i * 50 + 48];

                double[] calib = new double[3];
                calib[0] = min0;
                calib[1] = max0;
                calib[2] = step0;

                oscillo.storeCalibration(0, i, calib);

                calib[0] = min1;
                calib[1] = max1;
                calib[2] = step1;
                oscillo.storeCalibration(1, i, calib);

                // Later records overwrite the index of entries from their type byte onward:
                // records 0 and 1 with types 0 and 2 leave entries 0 and 1 on record 0, and
                // entries 2 onward on record 1.
                for (int j = calibType; j < oscillo.calibEntries.size(); j++) {
                  oscillo.calibEntries.get(j).calibIndex = i;
                }
              }
              // The first entry whose calibMode equals mode0Code selects mode 0's table at
              // calibTables[2 * index]; mode 1 likewise takes the table at 2 * index + 1 from the
              // first entry that matches mode1Code.
              for (CalibratedDevice.CalibEntry calibEntry : oscillo.calibEntries) {
                if (calibEntry.calibMode == oscillo.mode0Code) {
                  oscillo.config.modeArray.get(0).calibData = oscillo.calibTables[calibEntry.calibIndex * 2];
                  break;
                }
              }

              for (CalibratedDevice.CalibEntry calibEntry : oscillo.calibEntries) {
                if (calibEntry.calibMode == oscillo.mode1Code) {
                  oscillo.config.modeArray.get(1).calibData = oscillo.calibTables[calibEntry.calibIndex * 2 + 1];
                  break;
                }
              }
              // Setting active ends the wait loop in connect.
              oscillo.device.active = true;
            } else if (frame.type == (byte) 0x21) {
              // This type acknowledges sendWaveformData; OffsetCalibrator waits on this flag.
              awaitingAck = false;
            } else {
              // Any other frame is treated as sample data and kept only if its header equals the
              // current setup command: param1 to param5 against bytes 2 to 6, and type against the
              // data policy in byte 7. While a calibration is awaited, the param1 check is
              // skipped.
              byte[] comparator = buildSetupCommand();

              if (comparator != null && (awaitingCalibration || frame.param1 == comparator[2])) {
                if (frame.param2 == comparator[3]
                    && frame.param3 == comparator[4]
                    && frame.param4 == comparator[5]
                    && frame.param5 == comparator[6]
                    && frame.type == comparator[7]) {
                  CalibratedDevice target = oscillo;
                  byte[] payload = frame.payload;
                  try {
                    // each sample holds two little-endian 16-bit raw values, one per mode
                    double[] values0 = new double[payload.length / 4];
                    double[] values1 = new double[payload.length / 4];
                    for (int i = 0; i < payload.length; i += 4) {
                      double gain0 = target.config.modeArray.get(0).calibData[0];
                      double offset0 = target.config.modeArray.get(0).calibData[1];
                      // Worked case: bytes 0x34 0x12 give raw 4660; with gain 0.5, offset 10,
                      // scale 1 and getOffset 0, the value is 2340.
                      int raw0 = payload[i] & 0xff | (payload[i + 1] & 0xff) << 8;
                      values0[i / 4] = (gain0 * raw0 + offset0) * target.getScale() + target.getOffset();
                      double gain1 = target.config.modeArray.get(1).calibData[0];
                      double offset1 = target.config.modeArray.get(1).calibData[1];
                      int raw1 = payload[i + 2] & 0xff | (payload[i + 3] & 0xff) << 8;
                      values1[i / 4] = (gain1 * raw1 + offset1) * target.getScale() + target.getOffset();
                    }
                    // Both arrays are swapped in together under dataLock, so code holding that
                    // lock sees a pair from the same frame.
                    synchronized (target.dataLock) {
                      target.dataMode0 = values0;
                      target.dataMode1 = values1;
                    }
                  } catch (Exception e) {
                    Logger.logDebugThrowable(e);
                  }
                  // Cleared after the try, so a frame that fails to decode still ends
                  // OffsetCalibrator's wait.
                  awaitingCalibration = false;
                }
              }
            }
            frame = readFrame();
          }

        }
      }
    });
    t.setPriority(Thread.MAX_PRIORITY);
    t.setName("processOsc" + code);
    t.start();

    while (!t.isAlive());

    ((UsbBulkDevice)tag).write(new byte[]{(byte) 0xfc, (byte) 0xfc, (byte) 0x20, (byte) 0x00 });

    // The 0xFC 0xFC 0x20 bytes written above match the header that readFrame parses as a
    // calibration-table frame. This loop waits about four seconds in 100 ms steps for the reader
    // to handle such a frame and set active, and returns false otherwise.
    int totalTime = 0;
    while( !oscillo.device.active )
    {
      totalTime += 100;
      if( totalTime > 4000 )
      {
        return false;
      }
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        Logger.logDebugThrowable(e);
      }
    }

    ((UsbBulkDevice)tag).write(new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 });

    try {
      Thread.sleep(1000);
    } catch (InterruptedException e) {
      Logger.logDebugThrowable(e);
    }

    // Sent after the eight-byte 0xFF 0xFF command and a one-second pause; the channel is added
    // only once this setup command has been written.
    byte[] commands = buildSetupCommand();
    if (commands == null)
      return false;

    ((UsbBulkDevice)tag).write(commands);

    channels.add( oscillo );

    return true;
  }

  /**
   * Returns null until connect has created oscillo. Otherwise it returns 10 bytes: 0xFF 0xFF,
   * modeMain, modeSub, a 16-bit level with the low byte first, the mode1 byte, data policy,
   * mode0Code and mode1Code.
   */
  public final byte[] buildSetupCommand()
  {
    if (oscillo == null)
      return null;

    byte[] commands = new byte[10];
    int mode1 = oscillo.startValue;
    double siMult = oscillo.getSiMultAt( oscillo.modeSub );
    double calib0 = oscillo.getCalibValue(1,oscillo.modeSub);
    // A negative calib1 * siMult flips the start value: startValue 0, calib1 -1 and siMult 0.001
    // give -0.001, so mode1 becomes 1.
    if (calib0 * siMult < 0)
      mode1 = (oscillo.startValue == 0) ? 1 : 0;

    int modeSub = oscillo.modeSub;
    // Converts triggerLevel into device units and truncates toward zero. With siAdd 0, siMult
    // 0.001, calib2 0 and calib1 1, 300 gives 300.
    long level = (long) (((oscillo.triggerLevel - oscillo.getSiAddAt(modeSub)) / oscillo.getSiMultAt(modeSub) / 1000.0
        - oscillo.getCalibValue(2, modeSub)) / oscillo.getCalibValue(1, modeSub));

    commands[0] = (byte) 0xff;
    commands[1] = (byte) 0xff;
    commands[2] = (byte) oscillo.modeMain;
    commands[3] = (byte) oscillo.modeSub;
    // Only the low 16 bits are sent: level -1 becomes 0xFF 0xFF, and 70000 (0x11170) becomes 0x70
    // 0x11.
    commands[4] = (byte) (level & 0xff);
    commands[5] = (byte) ((level & 0x0000ff00) >> 8);
    commands[6] = (byte) mode1;
    commands[7] = (byte) oscillo.dataPolicy;
    commands[8] = (byte) oscillo.mode0Code;
    commands[9] = (byte) oscillo.mode1Code;

    return commands;
  }

  /**
   * Returns the next complete frame from buffer, or null while none is complete. A 0xFF 0xFF
   * header is followed by param1 to param5, type, two optional bytes (absent when 0xFD comes
   * next), two more skipped bytes and a little-endian length, then the payload. A 0xFC 0xFC header
   * is followed by type 0x20 or 0x21, a record count and 50 bytes per record.
   */
  public final OscFrame readFrame()
  {
    OscFrame result = null;

    synchronized (buffer) {

      // A header parsed earlier waits here until its whole payload is buffered.
      if (pendingFrame != null) {
        if (buffer.size() < pendingFrame.length)
          return null;
        result = pendingFrame;
        pendingFrame = null;
        result.payload = new byte[result.length];
        for (int i = 0; i < result.payload.length; i++)
          result.payload[i] = buffer.poll();
        return result;
      }

      // Parsing a new header needs at least expectedSize bytes, which starts at 10.
      if (buffer.size() < expectedSize)
        return null;

      result = new OscFrame();

      // Any byte that does not start a recognised header is dropped by the poll at the bottom of
      // the loop.
      while (buffer.size() > 0) {

        Byte val = buffer.peek();
        if (val != null && val == (byte) 0xFF) {
          buffer.poll();
          val = buffer.peek();
          if (val != null && val == (byte) 0xFF) {
            buffer.poll();

            // poll returns null only once the queue is empty; continue then ends the loop, and the
            // method returns null with the partial header already consumed.
            val = buffer.poll();
            if (val == null)
              continue;
            result.param1 = val;

            val = buffer.poll();
            if (val == null)
              continue;
            result.param2 = val;

            val = buffer.poll();
            if (val == null)
              continue;
            result.param3 = val;

            val = buffer.poll();
            if (val == null)
              continue;
            result.param4 = val;

            val = buffer.poll();
            if (val == null)
              continue;
            result.param5 = val;

            val = buffer.poll();
            if (val == null)
              continue;
            result.type = val;

            // two extra bytes are skipped unless 0xFD follows
            val = buffer.peek();
            if (val != null && val != (byte) 0xFD) {
              val = buffer.poll();
              if (val == null)
                continue;
              val = buffer.poll();
              if (val == null)
                continue;
            }

            val = buffer.poll();
            if (val == null)
              continue;
            val = buffer.poll();
            if (val == null)
              continue;
            val = buffer.poll();
            if (val == null)
              continue;
            byte lenLow = val;
            val = buffer.poll();
            if (val == null)
              continue;
            byte lenHigh = val;
            // Worked case: lenLow 0x90 and lenHigh 0x01 give 400, so expectedSize becomes 412.
            result.length = (lenLow & 0xff) | ((lenHigh & 0xff) << 8);
            if (expectedSize != 12 + result.length)
            {
              expectedSize = 12 + result.length;
            }

            if (result.length <= buffer.size())
            {
              result.payload = new byte[result.length];
              for (int i = 0; i < result.payload.length; i++) {
                val = buffer.poll();
                if (val == null)
                  continue;
                result.payload[i] = val;
              }
              return result;
            }
            // The payload is not all buffered yet, so the header is kept and null is returned.
            pendingFrame = result;
            break;
          }
        } else if (val != null && val == (byte) 0xFC) {
          buffer.poll();
          val = buffer.peek();
          if (val != null && val == (byte) 0xFC) {
            buffer.poll();
            val = buffer.peek();
            if (val != null && (val == (byte) 0x20 || val == (byte) 0x21)) {
              val = buffer.poll();
              if (val == null)
                continue;
              result.type = val;
              val = buffer.poll();
              if (val == null)
                continue;
              byte countByte = val;
              // A count of 0 is read as one record whose last two bytes are zero padding; a count
              // of 3 reads 150 bytes. A byte not yet buffered is stored as 0.
              byte packetCount = countByte == (byte) 0 ? (byte) 1 : countByte;
              result.length = 50 * packetCount;
              result.payload = new byte[result.length];
              for (int i = 0; i < packetCount; i++) {
                for (int j = 0; j < 50; j++) {
                  if (countByte != (byte) 0 || j < 48) {
                    val = buffer.poll();
                    result.payload[i * 50 + j] = (val == null) ? (byte) 0 : val;
                  } else {
                    result.payload[i * 50 + j] = (byte) 0;
                  }
                }
              }
              return result;
            }
          }
        }
        buffer.poll();
      }
    }

    return null;
  }

  /**
   * Sends 0xFC 0xFC 0x21 0x00 followed by readSnapshot's values as 8-byte doubles; the 52-byte
   * buffer leaves room for six values after the 4-byte header.
   */
  public final void sendWaveformData()
  {
    try
    {
      if( oscillo == null )
        return;

      byte[] waveformData = new byte[52];
      waveformData[0] = (byte) 0xfc;
      waveformData[1] = (byte) 0xfc;
      waveformData[2] = (byte) 0x21;
      waveformData[3] = (byte) 0x00;

      double[] data = oscillo.readSnapshot();
      if( data == null )
        return;

      for( int i = 0; i < data.length; i++ )
      {
        System.arraycopy( NumberUtil.doubleToBytes(data[i] ), 0, waveformData, 4 + i * 8, 8 );
      }

      ((UsbBulkDevice)tag).write( waveformData);
    }
    catch( Exception e )
    {
      Logger.logDebugThrowable( e );
    }
  }
}
