/*
 * Finds supported oscilloscopes among the attached USB devices and keeps the group's OSC devices
 * in step with them. startScan runs at most one scan thread at a time. Under the group lock, that
 * thread lists the matching USB devices, removes OSC devices no longer found, and creates,
 * connects and activates a device for each new serial number. refresh and onCleanup both start a
 * scan.
 */
package app.device2;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.bus.DeviceType;
import app.core.Device;
import app.core.DeviceGroup;
import app.log.Logger;
import common.factory.DividerFactory;
import device.usb.UsbBulkDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class UsbOscScanner extends DeviceGroup
{
  public UsbManager usbManager;
  // vendor id / product id pairs of the supported oscilloscopes
  public final int[][] supportedIds = {
      {0x16d0, 0x0c6c},
      {0x32ab, 0x2002}
  };
  public Thread scanThread;

  /**
   * Keeps devices that match a supported id pair and have permission. An OSC child already holding
   * the same UsbDevice lends its open tag, so only devices not yet known are opened here.
   */
  public final List<UsbBulkDevice> findDevices()
  {
    final HashMap<String, UsbDevice> devs = usbManager.getDeviceList();
    Collection<UsbDevice> devsIt = devs.values();
    List<UsbBulkDevice> disps = new ArrayList<UsbBulkDevice>();
    for( UsbDevice dev : devsIt )
    {
      for( int i = 0; i < supportedIds.length; i++ )
      {
        int[] supportedId = supportedIds[i];
        if( supportedId[0] == dev.getVendorId() && supportedId[1] == dev.getProductId() && usbManager.hasPermission( dev ) )
        {
          UsbBulkDevice tag = null;
          for( Device child : devices )
          {
            if( child.type == DeviceType.OSC && ((UsbBulkDevice)child.getTag()).device.equals( dev ) )
            {
              tag = (UsbBulkDevice)child.getTag();
              break;
            }
          }
          if( tag == null )
          {
            tag = new UsbBulkDevice( dev, usbManager );
            tag.open( 57600 );
          }
          disps.add( tag );
        }
      }
    }
    return disps;
  }

  public UsbOscScanner( boolean tetherEnabled, UsbManager usbManager )
  {
    super( tetherEnabled );
    this.usbManager = usbManager;
  }

  @Override
  public void refresh()
  {
    notifyAllDevicesStarted();
    startScan();
  }

  @Override
  public void onCleanup()
  {
    startScan();
  }

  public void startScan()
  {
    try
    {
      // Only one scan runs at a time; a call made while one is alive does nothing.
      if( scanThread != null && scanThread.isAlive() )
      {
        return;
      }
      scanThread = new Thread( new Runnable() {
        @Override
        public void run()
        {
          DeviceType type = DeviceType.OSC;
          try
          {
            lock.lock();
            List<UsbBulkDevice> disps = findDevices();
            Logger.logError( "Osc device count is %d", disps.size() );
            // Before removal, updateChannels stops an OscDevice's reader thread. The index steps
            // back so that, once removeDevice has dropped this entry from devices, the entry
            // shifted into its slot is not skipped.
            for( int i = 0; i < devices.size(); i++ )
            {
              Device device = devices.get( i );
              if( device.type.equals( type ) && DividerFactory.findByCode( disps, device.code ) == null )
              {
                device.updateChannels();
                removeDevice( device );
                i--;
                device.deactivate();
              }
            }
            for( UsbBulkDevice tag : disps )
            {
              Device device = findDeviceByCodeAndType( type, tag.serialNumber );
              if( device == null )
              {
                OscDevice osc = null;
                // A tag with an empty serial number gets no device and is skipped.
                if( !tag.serialNumber.isEmpty() )
                {
                  osc = new OscDevice( tag.serialNumber, tag.productName, null );
                  osc.listener = listener;
                }
                if( osc != null )
                {
                  // The tag is set and the device listed before connect, which reads and writes
                  // through the tag. A failed connect stops the reader via updateChannels and
                  // leaves the device in the list without activating it here.
                  osc.tag = tag;
                  devices.add( osc );
                  if( osc.connect() )
                  {
                    device = osc;
                  }
                  else
                  {
                    osc.updateChannels();
                  }
                }
                if( device == null )
                {
                  continue;
                }
              }
              else if( device.active == false )
              {
                // A device found again while inactive gets the new tag reopened and is activated
                // without calling connect; if open fails, the tag is skipped.
                device.tag = tag;
                if( tag.open( 57600 ) )
                  device.activate();
                else
                  continue;
              }
              device.activate();
            }
          }
          catch( Exception e )
          {
            Logger.logDebugThrowable( e );
          }
          // Exceptions inside the scan are caught above, so the lock is released after a failure
          // as well.
          lock.unlock();
        }
      });
      scanThread.setPriority( Thread.MAX_PRIORITY );
      scanThread.setName( "StartOscSearchId = " + scanThread.getId() );
      scanThread.start();
    }
    catch( Exception e )
    {
      Logger.logDebugThrowable( e );
    }
  }
}
