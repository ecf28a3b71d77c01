/*
 * Hands the shared download example a gateway made with the no-argument constructor and then
 * init(), since the example itself only sets listeners, URI and preparation.
 */
package com.drataza.downloader;

/**
 * Downloads the stream at -Durl into the folder -Droot, quality index -Dquality (0 when unset),
 * printing what the gateway reports. Not run by the plain test command; the README shows how.
 */
public class DownloadExample extends AbstractDownloadExample {

    @Override
    protected HTTPStreamingGateway newGateway() {
        HTTPStreamingGateway gateway = new HTTPStreamingGateway();
        gateway.init();
        return gateway;
    }
}
