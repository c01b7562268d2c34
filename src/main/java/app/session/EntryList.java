package app.session;

import java.util.ArrayList;
import java.util.List;

/** List of configured channel entries */
public class EntryList {
    public List<ChannelEntry> entries = new ArrayList<>();
}
