/*
 * Extends Paho's connect options with a host, port and SSL flag, which together form the server
 * URI that MqttClientApi.initClient reads. initDefaultConfig sets reconnect, session, timeout and
 * credential values. setCertificates installs a TLS socket factory that trusts one given CA
 * certificate. The SSL flag only chooses the URI scheme, so a custom CA over ssl needs both
 * setSslConnect(true) and setCertificates.
 */
package com.quarinor.speaker.otaservice.network.mqtt;

import android.os.SystemProperties;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import okio.Buffer;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

/**
 * MqttClientOptions
 */
public class MqttClientOptions extends MqttConnectOptions {
    /**
     * System properties that hold the broker account; they are read only by initDefaultConfig.
     */
    private static final String USER_NAME = "ro.fxota.mqtt.username";
    private static final String PASS_WORD = "ro.fxota.mqtt.password";// 密码
    private boolean isSslConnect = false;// 是否以ssl连接
    private String host = "";// 地址
    private int port;// 端口

    public MqttClientOptions() {}

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getServerUri() {
        if (TextUtils.isEmpty(host))
            return null;
        if (isSslConnect) {
            return "ssl://" + host + ":" + port;
        }
        return "tcp://" + host + ":" + port;
    }

    /**
     * 初始化默认的参数
     */
    public void initDefaultConfig() {
        // Automatic reconnect makes Paho call connectComplete with reconnect set to true after a
        // loss, and the clean session is what makes MqttClientApi replay its saved subscriptions
        // at that point.
        setAutomaticReconnect(true);// 设置断线自动连接
        setCleanSession(true);
        // Paho takes the connection timeout and keep-alive interval in seconds.
        setConnectionTimeout(20);
        setKeepAliveInterval(30);
        setUserName(SystemProperties.get(USER_NAME));// 默认的用户名
        setPassword(SystemProperties.get(PASS_WORD).toCharArray());// 默认的密码
    }

    public boolean isSslConnect() {
        return isSslConnect;
    }

    public void setCertificates(String rootCa) {
        InputStream caStream = null;
        try {
            // The certificate text is wrapped in an in-memory stream via okio, and
            // generateCertificate reads only the first certificate in it.
            caStream = new Buffer().writeUtf8(rootCa).inputStream();
            CertificateFactory cf = CertificateFactory.getInstance("X.509");// 创建一个证书工厂
            KeyStore caKs = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null) creates an empty key store so the CA can be added under the alias "0".
            caKs.load(null);
            caKs.setCertificateEntry(Integer.toString(0), cf.generateCertificate(caStream));
            if (caStream != null) {
                try {
                    caStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Trust comes only from this one-entry store, so the trust managers built here don't
            // accept the platform's default CAs.
            tmf.init(caKs);
            sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
            SocketFactory factory = sslContext.getSocketFactory();
            setSocketFactory(factory);
        } catch (Exception e) {
            // Any failure is printed and swallowed, and the socket factory set before stays in
            // place.
            e.printStackTrace();
        }
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setSslConnect(boolean sslConnect) {
        isSslConnect = sslConnect;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer(super.toString()).append('\'');
        sb.append("MqttClientOptions{");
        sb.append("isSslConnect=").append(isSslConnect);
        sb.append(", host='").append(host).append('\'');
        sb.append(", port='").append(port).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
