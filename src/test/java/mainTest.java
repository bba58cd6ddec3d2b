/*
 * JUnit tests that run main.main end to end against files in a temporary folder. setUp makes a
 * PKCS12 keystore with keytool and a one-page PDF, then captures System.out; tearDown restores it.
 * lastLine runs main with six arguments and returns its final printed line. assertSigned reads a
 * signature field back from the output PDF and checks its visible text, position and cryptographic
 * validity.
 */
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.PdfContentStreamProcessor;
import com.itextpdf.text.pdf.parser.SimpleTextExtractionStrategy;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.util.Base64;

import static org.junit.Assert.*;

// Runs the signer as its user does: main.main with a one-page PDF and a keystore made here
public class mainTest {
    @Rule public TemporaryFolder tmp=new TemporaryFolder();
    private final ByteArrayOutputStream out=new ByteArrayOutputStream();
    private final PrintStream stdout=System.out;
    private String src,keystore,dest,tempstore;

    @Before
    public void setUp() throws Exception {
        // The provider is registered before any signing or verification in the tests runs.
        Security.addProvider(new BouncyCastleProvider());
        src=new File(tmp.getRoot(),"src.pdf").getPath();
        keystore=new File(tmp.getRoot(),"ks.p12").getPath();
        dest=new File(tmp.getRoot(),"dest.pdf").getPath();
        tempstore=new File(tmp.getRoot(),"temp.pdf").getPath();
        Process keytool=new ProcessBuilder(System.getProperty("java.home")+"/bin/keytool","-genkeypair",
                "-storetype","PKCS12","-keystore",keystore,"-storepass","secret","-alias","me",
                "-keyalg","RSA","-dname","CN=Test").inheritIO().start();
        // A nonzero keytool exit fails setup before main is ever called.
        assertEquals(0,keytool.waitFor());
        Document doc=new Document();
        PdfWriter.getInstance(doc,new FileOutputStream(src));
        doc.open();
        doc.add(new Paragraph("Hello"));
        doc.close();
        // Redirected only after the fixtures exist, so out holds nothing but what main prints.
        System.setOut(new PrintStream(out));
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
    }

    private String lastLine(String password,String json) throws Exception {
        main.main(new String[]{src,keystore,password,dest,tempstore,json});
        // trim drops the trailing newline and \R splits on any line-break style, so the last
        // element is the last non-empty line.
        String[] lines=out.toString().trim().split("\\R");
        return lines[lines.length-1];
    }

    private void assertSigned(AcroFields fields,String name,Rectangle expected,String text) throws Exception {
        // Takes the normal appearance stream (AP then N) of the field's first widget.
        PRStream shown=(PRStream)fields.getFieldItem(name).getWidget(0).getAsDict(PdfName.AP).getAsStream(PdfName.N);
        SimpleTextExtractionStrategy strategy=new SimpleTextExtractionStrategy();
        // Extracts text from that stream using the stream's own resources, so its fonts resolve.
        new PdfContentStreamProcessor(strategy).processContent(PdfReader.getStreamBytes(shown),shown.getAsDict(PdfName.RESOURCES));
        assertEquals(text,strategy.getResultantText());
        Rectangle at=fields.getFieldPositions(name).get(0).position;
        // A tolerance of 0.01 absorbs float rounding in stored coordinates.
        assertEquals(expected.getLeft(),at.getLeft(),0.01);
        assertEquals(expected.getBottom(),at.getBottom(),0.01);
        assertEquals(expected.getRight(),at.getRight(),0.01);
        assertEquals(expected.getTop(),at.getTop(),0.01);
        assertTrue(fields.verifySignature(name).verify());
    }

    @Test
    public void signsEachRectangleAndPrintsDest() throws Exception {
        // With left 50, top 100, width 200, height 60, the expected box is
        // Rectangle(50,100,250,160). So top becomes the lower y, top plus height the upper y, and
        // left plus width the right edge.
        String printed=lastLine("secret","[{\"left\":50,\"top\":100,\"width\":200,\"height\":60,\"text\":\"Signed by Test\"},"
                +"{\"left\":300,\"top\":400,\"width\":150,\"height\":50,\"text\":\"Approved\"}]");
        AcroFields fields=new PdfReader(dest).getAcroFields();
        assertSigned(fields,"Field_1",new Rectangle(50,100,250,160),"Signed by Test");
        assertSigned(fields,"Field_2",new Rectangle(300,400,450,450),"Approved");
        // Only the later signature, Field_2, is expected to span the whole file.
        assertTrue(fields.signatureCoversWholeDocument("Field_2"));
        assertEquals(Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(dest))),printed);
        // Equality of the whole trimmed output with the last line proves exactly one line was
        // printed.
        assertEquals("only the final DEST is printed",printed,out.toString().trim());
    }

    @Test
    public void wrongPasswordPrintsMessageAndWritesNothing() throws Exception {
        assertEquals("keystore password was incorrect",lastLine("wrong","[]"));
        // A failed keystore load must leave no output file behind.
        assertFalse(new File(dest).exists());
    }
}
