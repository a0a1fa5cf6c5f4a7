// Stand-in for the Readium r2-streamer publication link: the library is not served; the reader reads its href.
package org.readium.r2_streamer.model.publication.link;

import java.io.Serializable;

public class Link implements Serializable {
    public String href;
}
