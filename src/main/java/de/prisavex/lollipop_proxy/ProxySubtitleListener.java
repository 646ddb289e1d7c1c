/*
 * Callback that receives the text of a subtitle fragment the proxy relays.
 */
package de.prisavex.lollipop_proxy;

public interface ProxySubtitleListener {
    void handleSubtitle(String subtitle);
}
