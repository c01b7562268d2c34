/*
 * Non-strict XML root collecting inline item elements as translation entries.
 */
package app.sensor.translation;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class TranslationList {
    @ElementList(entry = "item", inline = true)
    public List<TranslationItem> localizedItems = new ArrayList<>();
}
