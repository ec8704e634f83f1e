/*
 * setUp makes NFC available so the init finds an adapter, initializes the reader, and sets
 * AnsweringChip so every APDU gets the ISO 7816 success status word 90 00. The test reads a chip
 * twice with a request handler that counts calls for PA certificates and answers with an empty
 * array. The first read, with an empty PKD list, asks once. After one certificate is added, a
 * second read asks no more. tearDown clears the certificates because the reader singleton would
 * carry them into other tests.
 */
package com.ralnevio.documentreader.api;

import static com.ralnevio.documentreader.api.CoreTestSupport.initRefusedThenReady;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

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
        // Both the hardware flag above and this package feature are set before the init runs.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        initRefusedThenReady();
        // A static field, so it stays set for every tag the test hands in.
        PhoneShadows.AnsweringChip.answer = new byte[]{(byte) 0x90, 0x00};
    }

    @After
    public void tearDown() {
        ScreenTestSupport.reset();
        // The certificate list lives in the singleton reader, so it must be emptied for the next
        // test.
        reader.clearPKDCertificates();
    }

    @Test
    public void pkdCertificatesReachTheCore() {
        AtomicInteger asked = new AtomicInteger();
        // Only the PA request is counted; the TA requests complete with null.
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
        // A fresh IsoDep whose transceive answers through AnsweringChip.
        reader.readRFID(ShadowIsoDep.newInstance(), first, request);
        // Blocks until the read completes, so the count is final when it is asserted.
        first.await();
        assertEquals(1, asked.get());

        PKDCertificate certificate = new PKDCertificate();
        certificate.binaryData = new byte[]{1, 2, 3};
        reader.addPKDCertificates(Collections.singletonList(certificate));
        Done second = new Done();
        reader.readRFID(ShadowIsoDep.newInstance(), second, request);
        second.await();
        // Still 1: with a certificate in the list, the second read made no PA request.
        assertEquals(1, asked.get());
    }
}
