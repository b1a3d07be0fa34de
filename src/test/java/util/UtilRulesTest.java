/*
 * Pins down the regex helpers in FileUtils and the playlist and file-extension helpers in
 * MediaUtils, using inline inputs.
 */
package util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Test
    public void findFirstAndFindAllReturnGroupOne() {
        String page = "<meta property=\"og:image\" content=\"http://a/1.jpg\"/>"
                + "<meta property=\"og:image\" content=\"http://a/2.jpg\"/>";
        String image = "property=\"og:image\" content=\"([^\"]+)\"";
        // findFirst returns group 1 of the first match, here the first of the two og:image URLs.
        assertEquals("http://a/1.jpg", FileUtils.findFirst(page, image));
        // When nothing matches, the result is an empty string, not null.
        assertEquals("", FileUtils.findFirst(page, "property=\"og:video\" content=\"([^\"]+)\""));
        // Group 1 wraps the whole URL, so the inner group for the optional s does not cut the
        // result short.
        assertEquals("https://x.com/p/1", FileUtils.findFirst("see https://x.com/p/1 now", "(http(s)?:\\/\\/[^\\s\"']+)"));
        // findAll returns group 1 of every match, in page order.
        assertEquals(Arrays.asList("http://a/1.jpg", "http://a/2.jpg"), FileUtils.findAll(page, image));
        // When nothing matches, findAll returns an empty list.
        assertEquals(List.of(), FileUtils.findAll("no tags", image));
    }

    @Test
    public void parseUrlsKeepsSegmentsAndGetExtensionKnowsVideos() {
        // The playlist has CRLF line ends, a blank line and a padded URL. Only the segment lines
        // come back, trimmed and in order, including the relative one.
        String playlist = "#EXTM3U\r\n#EXT-X-TARGETDURATION:4\r\n\r\n#EXTINF:4.0,\r\n/seg1.ts\r\n"
                + "#EXTINF:4.0,\r\n  http://h/seg2.ts?k=1  \r\n#EXT-X-ENDLIST\r\n";
        assertEquals(Arrays.asList("/seg1.ts", "http://h/seg2.ts?k=1"), MediaUtils.parseUrls(playlist));
        // The query string is ignored.
        assertEquals(".mp4", MediaUtils.getExtension("https://cdn.x/v/clip.mp4?efg=abc&oh=1"));
        // Upper-case extensions are recognized and returned in lower case.
        assertEquals(".mp4", MediaUtils.getExtension("https://cdn.x/v/CLIP.MP4"));
        // Only the path counts, so a .mp4 inside the query does not change the result.
        assertEquals(".jpg", MediaUtils.getExtension("https://cdn.x/i/photo.jpg?tag=video.mp4"));
        // A .webp path also gives .jpg.
        assertEquals(".jpg", MediaUtils.getExtension("https://cdn.x/i/photo.webp"));
    }
}
