/*
 * Signs a PDF once per rectangle in a JSON array, each as a visible signature on page 1, using
 * iText's two-pass deferred signing. For each entry, emptySignature_hash appends a blank signature
 * field and returns the SHA-256 digest of the bytes it covers, signer builds a PKCS#7 container
 * from that digest, and createSignature writes the container into the blank field. Files alternate
 * between the temporary path and the destination, and the final signed file is printed as Base64.
 */
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.DigestAlgorithms;
import com.itextpdf.text.pdf.security.ExternalBlankSignatureContainer;
import com.itextpdf.text.pdf.security.ExternalSignatureContainer;
import com.itextpdf.text.pdf.security.MakeSignature;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class main {
    public final static String fieldname = "sig1";
    /**
     * One signature's page rectangle and the text shown in its visible appearance.
     */
    static class SignatureData {
        public Rectangle position;
        public String text;
        public SignatureData(Rectangle rect, String text){
            this.position=rect;
            this.text=text;
        }
    }

    // Returns an already computed PKCS#7 signature for a deferred signing step
    static class MyExternalSignatureContainer implements ExternalSignatureContainer {

        protected byte[] sig_hash;
        protected Certificate[] chain;
        protected PrivateKey pk;

        public MyExternalSignatureContainer(final byte[] sig_hash, final Certificate[] chain, final PrivateKey pk) {
            this.sig_hash = sig_hash;
            this.chain=chain;
            this.pk=pk;
        }

        /**
         * Ignores the stream and returns the container given to the constructor, so it must
         * already be computed from this field's digest.
         */
        public byte [] sign(final InputStream is) throws GeneralSecurityException {
            return sig_hash;
        }

        public void modifySigningDictionary(final PdfDictionary signDic) {
        }
    }

    /**
     * Opens src in append mode, adds a visible field on page 1 showing the first certificate and
     * text, and writes it to tempdest; chain needs at least one entry.
     */
    public static byte[] emptySignature_hash(String src,String tempdest,String fieldname,Certificate[] chain,Rectangle location,String text) throws IOException, DocumentException, GeneralSecurityException {
        PdfReader reader = new PdfReader(src);
        FileOutputStream os = new FileOutputStream(tempdest);
        PdfStamper stamper = PdfStamper.createSignature(reader, os, '\0', null, true);
        PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
        appearance.setVisibleSignature(location, 1, fieldname);
        appearance.setCertificate(chain[0]);
        appearance.setLayer2Text(text);
        ExternalSignatureContainer external
                = new ExternalBlankSignatureContainer(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
        // Reserves 8192 bytes for the signature, so the container written later must fit in that
        // space.
        MakeSignature.signExternalContainer(appearance, external, 8192);
        // The range stream is the file without the placeholder, which is exactly the bytes the
        // signature covers.
        InputStream inp = appearance.getRangeStream();

        BouncyCastleDigest digest = new BouncyCastleDigest();
        return DigestAlgorithms.digest(inp, digest.getMessageDigest("SHA256"));
    }

    /**
     * Any missing key or malformed JSON returns null rather than a partial array.
     */
    private static SignatureData[] getRectFromJson(String json){
        List<SignatureData> data= new ArrayList<SignatureData>();
        try {
            JSONArray rectData = new JSONArray(json);
            int n=rectData.length();
            for(int i=0;i< n;i++) {
                JSONObject rect = rectData.getJSONObject(i);
                int top = rect.getInt("top");
                int left = rect.getInt("left");
                int width = rect.getInt("width");
                int height = rect.getInt("height");
                String text = rect.getString("text");
                // For top 100, left 50, width 200 and height 40, this gives corners (50, 100) and
                // (250, 140).
                data.add(new SignatureData(
                        new Rectangle(left, top, left + width, top + height)
                        ,text
                ));
            }
        } catch (Exception e){
            return null;
        }
        return data.toArray(new SignatureData[0]);
    }

    /**
     * Fills the named field's placeholder in TEMPSTORE with sig_hash, which is the whole PKCS#7
     * container, and writes the result to DEST.
     */
    public  static void createSignature(String TEMPSTORE,String DEST,String fieldname,byte[] sig_hash,PrivateKey pk,Certificate[] chain,boolean last) throws IOException, DocumentException, GeneralSecurityException {
        PdfReader reader= new PdfReader(TEMPSTORE);
        FileOutputStream os = new FileOutputStream(DEST);
        ExternalSignatureContainer external =
                new MyExternalSignatureContainer(sig_hash, chain, pk);
        MakeSignature.signDeferred(reader, fieldname, os, external);
        // Only the last call prints, so standard output carries one Base64 document.
        if(!last) return;

        byte[] inFileBytes = Files.readAllBytes(Paths.get(DEST));

        byte[] encoded = Base64.getEncoder().encode( inFileBytes);
        System.out.println(new String(encoded));

    }

    /**
     * Arguments in order: source PDF, PKCS#12 keystore, password, destination, temporary path,
     * signature JSON.
     */
    public static void main(String[] args) throws UnsupportedEncodingException {
        String filename = args[0];
        String certname = args[1];
        String password = args[2];
        String destination = args[3];
        String tempstore = args[4];
        String signatureInfo = args[5];

        String KEYSTORE = certname;
        String SRC = filename;
        String DEST = destination;
        String TEMPSTORE = tempstore;
        char[] PASSWORD = password.toCharArray();
        try {

            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new FileInputStream(KEYSTORE), PASSWORD);
            // Only the first alias supplies both the key and the chain.
            String alias = ks.aliases().nextElement();
            PrivateKey pk = (PrivateKey) ks.getKey(alias, PASSWORD);
            Certificate[] chain=ks.getCertificateChain(alias);
            final String fieldName="Field";
            SignatureData[] data=getRectFromJson(signatureInfo);
            for(int i=0;i<data.length;i++){
                // Later passes read DEST, which already holds the earlier signatures, so the
                // signatures build up as incremental updates.
                byte[] pdf_hash= emptySignature_hash(i==0?SRC:DEST,TEMPSTORE
                        ,String.format("Field_%d",i+1),chain,data[i].position,data[i].text);

                byte[] sig_hash=signer.signed_hash(pdf_hash,pk,chain);

                // The name must match the one used in the first pass, for example Field_1 when i
                // is 0, or signDeferred cannot find the placeholder.
                createSignature(TEMPSTORE,DEST,String.format("Field_%d",i+1),sig_hash,pk,chain,i==data.length-1);
            }

        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }
    /**
     * Converts URL-safe Base64 to the standard alphabet, strips padding and pads again: a
     * 10-character result gets "==".
     */
    private static String getCleanedBase64String(String base64String) {
        String tempString=base64String.replaceAll("_", "/").replaceAll("-", "+").replaceAll("=","").replaceAll(" ","+");
        return tempString+"====".substring((tempString.length() % 4),4);
    }
}
