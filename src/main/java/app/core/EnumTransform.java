/*
 * Converts enum values to and from text for Simple XML. read matches SpeedMode constants by their
 * divider number first. It then matches any constant by a case-insensitive toString comparison and
 * returns null when nothing matches.
 */
package app.core;

import org.simpleframework.xml.transform.Transform;

public class EnumTransform implements Transform {
    public final Class enumClass;
    public EnumTransform(Channel channel, Class enumClass){
        this.enumClass = enumClass;
    }

    @Override public Object read(String value) {
        // speed modes may also be given by their divider value
        if(this.enumClass == SensorConfig.SpeedMode.class) {
            SensorConfig.SpeedMode[] constants = SensorConfig.SpeedMode.values();
            for (SensorConfig.SpeedMode c : constants) {
                if (Integer.toString(c.divider).equals(value))
                    return c;
            }
        }
        Object[] values = this.enumClass.getEnumConstants();
        for(Object o : values){
            if(o.toString().equalsIgnoreCase(value))
                return o;
        }
        return null;
    }

    @Override public String write(Object value) {
        // Writing toString keeps round trips consistent with the name-matching pass in read.
        return ((Enum) value).toString();
    }
}
