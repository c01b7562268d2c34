/*
 * Holds one frame parsed by readFrame: header bytes and payload.
 */
package app.device2;

public class OscFrame
{

  public byte type;
  public byte param1;
  public byte param2;
  public byte param3;
  public byte param4;
  public byte param5;
  public int length;
  public byte[] payload;

}
