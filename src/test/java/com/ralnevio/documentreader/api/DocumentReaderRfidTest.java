package com.ralnevio.documentreader.api;

import static com.ralnevio.documentreader.api.CoreTestSupport.initRefusedThenReady;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.tech.IsoDep;

import com.ralnevio.documentreader.api.CoreTestSupport.Done;
import com.ralnevio.documentreader.api.completions.IRfidPKDCertificateCompletion;
import com.ralnevio.documentreader.api.completions.IRfidReaderRequest;
import com.ralnevio.documentreader.api.completions.IRfidTASignatureCompletion;
import com.ralnevio.documentreader.api.params.rfid.PKDCertificate;
import com.ralnevio.documentreader.api.params.rfid.authorization.PAResourcesIssuer;
import com.ralnevio.documentreader.api.params.rfid.authorization.TAChallenge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/** S7, the core part: the chip read through the sender's APDUs asks for PKD certificates until some are added. */
@RunWith(RobolectricTestRunner.class)
public class DocumentReaderRfidTest {
    private final DocumentReader reader = DocumentReader.Instance();

    @Before
    public void setUp() {
        // the phone has NFC: the init finds its adapter
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        initRefusedThenReady();
    }

    @After
    public void tearDown() {
        reader.setDocumentReaderIsReady(false);
        reader.clearPKDCertificates();
    }

    /** A tag of Robolectric's that answers every APDU with the given bytes. */
    private static IsoDep chip(int... answer) {
        byte[] bytes = new byte[answer.length];
        for (int i = 0; i < answer.length; i++) bytes[i] = (byte) answer[i];
        IsoDep tag = ShadowIsoDep.newInstance();
        ((ShadowIsoDep) Shadow.extract(tag)).setTransceiveResponse(bytes);
        return tag;
    }

    @Test
    public void pkdCertificatesReachTheCore() {
        AtomicInteger asked = new AtomicInteger();
        IRfidReaderRequest request = new IRfidReaderRequest() {
            @Override
            public void onRequestPACertificates(byte[] serialNumber, PAResourcesIssuer issuer,
                                                IRfidPKDCertificateCompletion completion) {
                asked.incrementAndGet();
                completion.onCertificatesReceived(new PKDCertificate[0]);
            }

            @Override
            public void onRequestTACertificates(String car, IRfidPKDCertificateCompletion completion) {
                completion.onCertificatesReceived(null);
            }

            @Override
            public void onRequestTASignature(TAChallenge challenge, IRfidTASignatureCompletion completion) {
                completion.onSignatureReceived(null);
            }
        };
        // with no certificate in its list the core asks the client for them
        reader.clearPKDCertificates();
        Done first = new Done();
        reader.readRFID(chip(0x90, 0x00), first, request);
        first.await();
        assertEquals(1, asked.get());

        PKDCertificate certificate = new PKDCertificate();
        certificate.binaryData = new byte[]{1, 2, 3};
        reader.addPKDCertificates(Collections.singletonList(certificate));
        Done second = new Done();
        reader.readRFID(chip(0x90, 0x00), second, request);
        second.await();
        assertEquals(1, asked.get());
    }
}
