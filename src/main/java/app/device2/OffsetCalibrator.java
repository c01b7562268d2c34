/*
 * Recomputes calibration value 2 of one channel from a fresh capture, run on a thread of its own.
 * It rewrites the device's setup command with the data-policy byte cleared, raises
 * awaitingCalibration, and waits for OscDevice's reader thread to decode a matching frame and
 * clear the flag. It then averages that channel's samples and stores the new value. On Oscill_v1
 * devices it waits for an acknowledgement of sendWaveformData, then resends the ordinary setup
 * command.
 */
package app.device2;

import app.log.Logger;
import device.usb.UsbBulkDevice;

public class OffsetCalibrator implements Runnable
{
  public final OscDevice device;
  public final int channel;

  public OffsetCalibrator( OscDevice device, int channel )
  {
    this.device = device;
    this.channel = channel;
  } 

  @Override
  public void run()
  {
    OscDevice osc = device;
    int channel = this.channel;
    try
    {
      if( osc.oscillo != null )
      {
        byte[] commands = osc.buildSetupCommand();
        if( commands != null )
        {
          int ackTime = 0;
          // clear the data policy byte
          commands[7] = 0;
          ((UsbBulkDevice) osc.tag).write( commands );
          osc.awaitingCalibration = true;
          int totalTime = 0;
          // Each pass adds 100 ms before sleeping, so the wait gives up after 40 sleeps (totalTime
          // 4100) and returns without changing calibration or restoring the setup command.
          while( osc.awaitingCalibration )
          {
            totalTime += 100;
            if( totalTime > 4000 )
            {
              return;
            }
            try
            {
              Thread.sleep( 100 );
            }
            catch( InterruptedException e )
            {
              Logger.logDebugThrowable( e );
            }
          }
          double[] samples;
          // Channel 0 reads the mode-0 samples; any other value reads mode 1.
          if( channel == 0 )
          {
            samples = osc.oscillo.dataMode0;
          }
          else
          {
            samples = osc.oscillo.dataMode1;
          }
          double sum = 0.0;
          for( int i = 0; i < samples.length; i++ )
          {
            sum += samples[i];
          }
          double average = sum / samples.length;
          osc.oscillo.getCalibValue( 1, channel );
          double calib2 = osc.oscillo.getCalibValue( 2, channel );
          // Worked case: average 0.5, siAdd 0, siMult 0.001 and calib2 3 give -(0.5 / 0.001) + 3 =
          // -497.
          double offset = 0.0 - (average - osc.oscillo.getSiAddAt( channel )) / osc.oscillo.getSiMultAt( channel ) + calib2;
          osc.oscillo.setCalibValue( 2, channel, offset );
          if( osc.oscillo.deviceType.equals( "Oscill_v1" ) )
          {
            // The reader thread clears awaitingAck when a 0xFC 0xFC 0x21 frame arrives; this wait
            // has the same 4-second limit as the one above.
            osc.awaitingAck = true;
            osc.sendWaveformData();
            while( osc.awaitingAck )
            {
              ackTime += 100;
              if( ackTime > 4000 )
              {
                return;
              }
              try
              {
                Thread.sleep( 100 );
              }
              catch( InterruptedException e )
              {
                Logger.logDebugThrowable( e );
              }
            }
          }
          // Built afresh, so byte 7 carries the real data policy again.
          byte[] restore = osc.buildSetupCommand();
          if( restore == null )
          {
            return;
          }
          ((UsbBulkDevice) osc.tag).write( restore );
          return;
        }
      }
    }
    catch( Exception e )
    {
      Logger.logDebugThrowable( e );
    }
  }
}
