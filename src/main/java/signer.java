/*
 * Builds a detached CMS signature container from a PDF's precomputed SHA-256 digest, signing
 * authenticated attributes with the private key and embedding the chain.
 */
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;

public class signer {
    public  static byte[] signed_hash(byte[] pdf_hash,PrivateKey pk,Certificate[] chain) throws GeneralSecurityException {

        PrivateKeySignature signature = new PrivateKeySignature(pk, "SHA256",null);
        BouncyCastleDigest digest = new BouncyCastleDigest();
        String hashAlgorithm = signature.getHashAlgorithm();
        PdfPKCS7 sgn = new PdfPKCS7(pk, chain, hashAlgorithm, null, digest, false);
        // The private key signs these attribute bytes, which embed pdf_hash, rather than the
        // digest itself.
        byte[] sh = sgn.getAuthenticatedAttributeBytes(pdf_hash, null, null, MakeSignature.CryptoStandard.CMS);
        byte[] extSignature = signature.sign(sh);

        sgn.setExternalDigest(extSignature, null, signature.getEncryptionAlgorithm());
        // pdf_hash must match the digest used above, because it is encoded again into the returned
        // container's attributes.
        return sgn.getEncodedPKCS7(pdf_hash, null, null, null, MakeSignature.CryptoStandard.CMS);
    }


}
