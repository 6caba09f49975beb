package com.velnemex.fransat.util.zapping.nc.autobahn;

/**
 * Connection options: whether the server's certificate must chain to a known authority.
 */
public class WebSocketOptions {

    /**
     * On by default; connect reads it once per call, so changing it later has no effect on an open
     * connection.
     */
    private boolean mVerifyCertificateAuthority = true;

    public void setVerifyCertificateAuthority(boolean verify) {
        mVerifyCertificateAuthority = verify;
    }

    public boolean getVerifyCertificateAuthority() {
        return mVerifyCertificateAuthority;
    }
}
