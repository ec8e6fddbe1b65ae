/*
 * Tests the Mail class against a GreenMail SMTP server started on a free loopback port. Each
 * network test builds a sender through newMail, calls sendMail, then reads the stored MimeMessage
 * objects back to check headers, body and attachment bytes. The failure test also reads Mail's
 * private socket by reflection to check that the connection was closed. The last two tests use
 * only setters and getters, with no server. The message counts assume that each test starts with
 * no received messages.
 */
package br.com.brivenix.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/**
 * Testes da classe Mail contra um servidor SMTP real (GreenMail) numa porta livre de loopback
 */
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class MailTest {
    /**
     * The dynamicPort setup picks a free port, and newMail reads it back through
     * getSmtp().getPort().
     */
    @RegisterExtension
    static final GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    /**
     * JUnit provides a temporary directory for each test, used for the attachment files and for a
     * path that does not exist.
     */
    @TempDir
    Path dir;

    /**
     * Builds the smallest sendable mail: a sender, one receiver and a subject, with no body. Each
     * test adds to it or removes from it.
     */
    private Mail newMail() {
        final Mail mail = new Mail("127.0.0.1", greenMail.getSmtp().getPort());
        mail.setRemetentMail("joao@example.com");
        mail.addReceiver("maria@example.com");
        mail.setSubject("Assunto");
        return mail;
    }

    @Test
    void sendsToEveryReceiver() throws Exception {
        final Mail mail = newMail();
        mail.setRemetentName("Joao Silva");
        mail.addReceiver("jose@example.com");
        mail.setSubject("Relatorio mensal");
        mail.setData(".inicio\n<p>linha 1</p>\n.\n<p>linha 2</p>");
        mail.setContentType("text/html");
        mail.sendMail();

        // GreenMail stores one copy per recipient, so two receivers give two messages, and each
        // address is matched exactly once.
        final MimeMessage[] messages = greenMail.getReceivedMessages();
        assertEquals(2, messages.length);
        for (final String receiver : new String[] {"maria@example.com", "jose@example.com"}) {
            assertEquals(1, greenMail.findReceivedMessages(u -> u.getEmail().equals(receiver), m -> true).count());
        }

        final MimeMessage message = messages[0];
        final InternetAddress from = (InternetAddress) message.getFrom()[0];
        assertEquals("Joao Silva", from.getPersonal());
        assertEquals("joao@example.com", from.getAddress());
        // Both addresses sit in one To header joined by ", ", so every copy carries the full list.
        assertEquals("maria@example.com, jose@example.com", message.getHeader("To", ", "));
        assertEquals("Relatorio mensal", message.getSubject());

        // Even without attachments, the content arrives as a multipart with a single body part.
        final MimeMultipart multipart = (MimeMultipart) message.getContent();
        assertEquals(1, multipart.getCount());
        final Part text = multipart.getBodyPart(0);
        assertTrue(text.isMimeType("text/html"));
        // The bare \n line ends come back as \r\n. The lines starting with a dot, including one
        // that holds only ".", arrive unchanged, although a lone "." would otherwise end the SMTP
        // DATA section.
        assertEquals(".inicio\r\n<p>linha 1</p>\r\n.\r\n<p>linha 2</p>", text.getContent());
    }

    @Test
    void sendsAttachmentsWithTheirBytes() throws Exception {
        // The bytes 0, 255, LF and CR would be altered by any line-end conversion of attachment
        // content.
        final Path first = Files.write(this.dir.resolve("a.bin"), new byte[] {0, 1, 2, (byte) 255, 10, 13});
        final byte[] large = new byte[300];
        // i * 7 wraps when cast to byte, for example i = 37 gives 259, which is stored as 3.
        for (int i = 0; i < large.length; i++) {
            large[i] = (byte) (i * 7);
        }
        final Path second = Files.write(this.dir.resolve("b.dat"), large);

        final Mail mail = newMail();
        mail.addAttach(first.toString());
        mail.addAttach(second.toString());
        mail.sendMail();

        final MimeMessage message = greenMail.getReceivedMessages()[0];
        // No sender name is set, so From holds the bare address.
        assertEquals("joao@example.com", message.getHeader("From", null));
        final MimeMultipart multipart = (MimeMultipart) message.getContent();
        // The two attachments are at indexes 0 and 1 in the order they were added; the third part
        // is not inspected.
        assertEquals(3, multipart.getCount());
        assertAttachment(multipart.getBodyPart(0), "a.bin", Files.readAllBytes(first));
        assertAttachment(multipart.getBodyPart(1), "b.dat", large);
    }

    private static void assertAttachment(final Part part, final String name, final byte[] bytes)
            throws Exception {
        assertEquals(Part.ATTACHMENT, part.getDisposition());
        assertEquals(name, part.getFileName());
        assertArrayEquals(bytes, part.getInputStream().readAllBytes());
    }

    @Test
    void keepsHeaderLineBreaksOut() throws Exception {
        final Mail mail = newMail();
        // Left in, the CR LF would start a new Bcc header. The assertions show that both
        // characters are dropped, not replaced.
        mail.setSubject("Oi\r\nBcc: intruso@example.com");
        mail.sendMail();

        final MimeMessage message = greenMail.getReceivedMessages()[0];
        assertEquals("OiBcc: intruso@example.com", message.getSubject());
        assertNull(message.getHeader("Bcc"));
    }

    @Test
    void failsAndClosesWithoutReceiverWithMissingAttachmentOrWhenRefused() throws Exception {
        // Removing the only receiver leaves none, and sendMail must then throw IOException.
        final Mail noReceiver = newMail();
        noReceiver.removeReceiver("maria@example.com");
        assertThrows(IOException.class, noReceiver::sendMail);

        final Mail missingFile = newMail();
        missingFile.addAttach(this.dir.resolve("nao-existe.bin").toString());
        assertThrows(IOException.class, missingFile::sendMail);
        assertTrue(socketOf(missingFile).isClosed());

        // GreenMail refuses RCPT TO after a MAIL FROM with an empty address.
        final Mail noSender = newMail();
        noSender.setRemetentMail("");
        assertThrows(IOException.class, noSender::sendMail);
        assertTrue(socketOf(noSender).isClosed());
        // None of the three failed sends delivered a message.
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    /**
     * The field name must match Mail's private socket field, or getDeclaredField throws
     * NoSuchFieldException.
     */
    private static Socket socketOf(final Mail mail) throws Exception {
        final Field socket = Mail.class.getDeclaredField("socket");
        socket.setAccessible(true);
        return (Socket) socket.get(mail);
    }

    @Test
    void setDataNormalizesLineEnds() {
        final Mail mail = new Mail();
        mail.setData("a\rb\nc\r\nd");
        // The lone \r is dropped rather than converted, so "a\rb\nc\r\nd" becomes "ab\r\nc\r\nd".
        assertEquals("ab\r\nc\r\nd", mail.getData());
        mail.setData(null);
        assertEquals("", mail.getData());
    }

    @Test
    void keepsReceiversAndAttachesOnceAndTrimmed() {
        final Mail mail = new Mail();
        // Each value goes to both lists. Values are trimmed before the duplicate check, and null
        // or blank values are ignored, so only the first value is kept.
        for (final String value : new String[] {"maria@example.com", " maria@example.com ", null, "  "}) {
            mail.addReceiver(value);
            mail.addAttach(value);
        }
        assertArrayEquals(new String[] {"maria@example.com"}, mail.getReceivers());
        assertArrayEquals(new String[] {"maria@example.com"}, mail.getAttaches());

        // removeReceiver also trims its argument, and the second call returns false because the
        // entry is already gone.
        assertTrue(mail.removeReceiver(" maria@example.com "));
        assertFalse(mail.removeReceiver("maria@example.com"));
        assertTrue(mail.removeAttach(" maria@example.com "));
        assertFalse(mail.removeAttach("maria@example.com"));
        assertArrayEquals(new String[0], mail.getReceivers());
        assertArrayEquals(new String[0], mail.getAttaches());
    }
}
