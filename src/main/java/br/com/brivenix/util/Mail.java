package br.com.brivenix.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;

/**
 * Classe utilitária para envio de e-mails. O recebimento de mensagens não é implementado,
 * apenas o envio
 */
public class Mail {
    /** Porta padrão para o servidor SMTP */
    private static final int DEFAULT_SMTP_PORT = 25;

    /** Servidor SMTP padrão */
    private static final String DEFAULT_SMTP = "mail.relay-host.example";

    /** Porta utilizada pelo servidor SMTP para conexão */
    private int port = DEFAULT_SMTP_PORT;

    /** Servidor SMTP que será conectado */
    private String smtp = DEFAULT_SMTP;

    /** Assunto */
    private String subject = "";

    /** Conteúdo do e-mail */
    private String data = "";

    /** E-mail do remetente */
    private String remetentMail = "";

    /** Nome do remetente */
    private String remetentName = "";

    /** Content-Type da mensagem. Por padão é 'text/plain' */
    private String contentType = CONTENT_TYPE_TEXT_PLAIN;

    /** Socket para conexão com o servidor SMTP */
    private Socket socket;

    /** Stream para recebimento de dados do servidor SMTP */
    private BufferedReader in;

    /** Stream para envio de dados para o servidor SMTP */
    private PrintWriter out;

    /** Tipo do conteúdo como 'puro' */
    private static final String CONTENT_TYPE_TEXT_PLAIN = "text/plain";

    /** Tipo do conteúdo como 'html' */
    private static final String CONTENT_TYPE_TEXT_HTML = "text/html";

    /** Destinatários da mensagem */
    private ArrayList receivers = new ArrayList();

    /** Anexos */
    private ArrayList attaches = new ArrayList();

    /** Boundary da mensgaem */
    private static final String boundary = "gc0p4Jq0M2Y:t08jU534c0p";

    /**
     * Construtor básico. Utiliza o servidor e a porta padrão
     */
    public Mail() {}

    /**
     * Construtor básico. Utiliza o servidor e a porta especificados
     * @param smtp endereço do servidor SMTP
     * @param porta porta do servidor SMTP
     */
    public Mail(final String smtp, final int porta) {
        // The host and port are used as given. The connection is only opened in sendMail.
        this.smtp = smtp;
        this.port = porta;
    }

    /**
     * Envia a mensagem
     * @throws IOException em caso de erro de conexão ou de protocolo
     */
    public void sendMail() throws IOException {
        // At least one receiver is required. Otherwise no connection is opened and an IOException
        // is thrown.
        if (this.receivers.size() > 0) {
            this.socket = new Socket(this.smtp, this.port);
            try {
                this.out = new PrintWriter(this.socket.getOutputStream());
                this.in = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
                final String hostname = InetAddress.getLocalHost().getHostName();

                this.sendWaitResponse(null);
                this.sendWaitResponse("HELO " + hostname);
                this.sendWaitResponse("MAIL FROM: <" + stripLineBreaks(this.remetentMail) + ">");

                for (int i = 0; i < this.receivers.size(); i++) {
                    this.sendWaitResponse("RCPT TO: <" + stripLineBreaks((String) this.receivers.get(i))
                                          + ">");
                }

                this.sendNoWaitResponse("DATA");

                // When a sender name is set, the header takes the form Name<mail>. Otherwise it
                // carries only the address.
                if (!this.remetentName.trim().equals("")) {
                    this.sendNoWaitResponse("From: " + stripLineBreaks(this.remetentName) + "<"
                                            + stripLineBreaks(this.remetentMail) + ">");
                }
                else {
                    this.sendNoWaitResponse("From: " + stripLineBreaks(this.remetentMail));
                }

                // Each receiver gets its own To header, in the same order as the RCPT TO commands.
                for (int i = 0; i < this.receivers.size(); i++) {
                    this.sendNoWaitResponse("To: " + stripLineBreaks((String) this.receivers.get(i)));
                }

                this.sendNoWaitResponse("Subject: " + stripLineBreaks(this.subject));

                // Run the body through the line-ending normalization once more before it is written.
                // This does not change a body that was already set through setData.
                this.setData(this.data);

                //GERA BLOCO TEXTO
                final Base64.Encoder encoder = Base64.getMimeEncoder();
                // The reply to DATA is read here, after the first header lines.
                this.sendWaitResponse("MIME-Version: 1.0");
                // The extra CRLF, together with the CRLF that ends each line, leaves a blank line that
                // ends the top-level headers.
                this.sendNoWaitResponse("Content-Type: multipart/mixed; boundary=\"" + boundary + "\"\r\n");
                this.sendNoWaitResponse("Se você está lendo este texto é porque o seu leitor de e-mails " +
                                        "não exibe corretamente mensagens multipart.\r\n");

                // Grava os anexos da Mensagem

                this.sendNoWaitResponse("--" + boundary);

                for (int i = 0; i < this.attaches.size(); i++) {
                    final File file = new File((String) this.attaches.get(i));

                    final FileInputStream inputStream = new FileInputStream(file);

                    final String fileName = stripLineBreaks(file.getName());

                    this.sendNoWaitResponse("Content-Type: application/x-msdownload;");
                    // A line that starts with a tab continues the header on the line before it.
                    this.sendNoWaitResponse("\tname=\"" + fileName + "\"");
                    this.sendNoWaitResponse("Content-Transfer-Encoding: base64");
                    this.sendNoWaitResponse("Content-Disposition: attachment;");
                    // The extra CRLF leaves the blank line that separates the part's headers from its
                    // base64 content.
                    this.sendNoWaitResponse("\tfilename=\"" + fileName + "\"\r\n");

                    // The buffer is sized from the file length at the moment this line runs, and the
                    // whole file is held in memory.
                    final byte[] buffer = new byte[(int) file.length()];

                    int c = 0;

                    int offset = 0;
                    try {
                        while ((c = inputStream.read()) != -1) {
                            buffer[offset] = (byte) c;
                            offset++;
                        }
                    }
                    finally {
                        inputStream.close();
                    }

                    // The entire file content is sent as a single base64 block.
                    this.sendNoWaitResponse(encoder.encodeToString(buffer));

                    this.sendNoWaitResponse("--" + boundary);
                }

                // The content type is only stripped of line breaks. A null value is written as the
                // text "null".
                this.sendNoWaitResponse("Content-Type: " + stripLineBreaks(this.contentType) + ";\r\n");
                // A body line that starts with "." gets a second "." so that the server does not read
                // it as the end of DATA; the server removes the added ".".
                this.sendNoWaitResponse(this.data.replaceAll("(?m)^\\.", ".."));
                // The trailing "--" closes the multipart body.
                this.sendNoWaitResponse("--" + boundary + "--");

                this.sendNoWaitResponse("");

                // A line holding only "." ends the DATA section.
                this.sendWaitResponse(".");
                this.sendWaitResponse("QUIT");
            }
            finally {
                this.closeConnection();
            }
        }
        else {
            throw new IOException("Deve haver pelo menos um destinatário para a mensagem");
        }
    }

    /**
     * Remove quebras de linha de um valor usado em comandos ou cabeçalhos
     * @param value valor a ser tratado
     * @return valor sem caracteres CR e LF
     */
    private static String stripLineBreaks(final String value) {
        if (value == null) {
            return null;
        }

        // Remove CR and LF so that a value cannot start a new SMTP command or header line. For
        // example, "x\r\nRCPT TO: y" becomes "xRCPT TO: y". A null value is returned unchanged.
        return value.replaceAll("[\\r\\n]", "");
    }

    /**
     * Envia uma mensagem para o servidor e recebe a resposta
     * @param msg mensagem a ser enviada
     * @throws IOException em caso de erro de conexão ou de resposta de erro do servidor
     */
    private void sendWaitResponse(final String msg) throws IOException {
        // A null message sends nothing and only reads the reply, such as the server's greeting.
        if (msg != null) {
            this.out.print(msg + "\r\n");
            this.out.flush();
        }

        // A reply that starts with 4 or 5, or a connection closed before the reply, means that
        // the server refused the command.
        final String response = this.in.readLine();

        if ((response == null) || response.startsWith("4") || response.startsWith("5")) {
            throw new IOException("Erro do servidor SMTP: " + response);
        }
    }

    /**
     * Envia uma mensagem ao servidor sem receber resposta. Este método é usado quando, após
     * enviar uma mensagem ao servidor, não recebe imediatamente a resposta
     * @param msg mensagem a ser escrita no servidor
     * @throws IOException em caso de erro de conexão
     */
    private void sendNoWaitResponse(final String msg) throws IOException {
        if (msg != null) {
            this.out.print(msg + "\r\n");
            this.out.flush();
        }
    }

    /**
     * Fecha uma conexão
     */
    private void closeConnection() {
        // Errors raised while closing the socket are ignored.
        try {
            this.socket.close();
        }
        catch (final IOException e) {}
    }

    /**
     * Adiciona um destinatário a mensagem
     * @param receiverMail e-mail do destinatário
     */
    public void addReceiver(final String receiverMail) {
        if ((receiverMail != null) && !receiverMail.trim().equals("")) {
            if (!this.receivers.contains(receiverMail.trim())) {
                this.receivers.add(receiverMail.trim());
            }
        }
    }

    /**
     * Remove um destinatário
     * @param receiverMail e-mail do destinatário a ser removido
     */
    public boolean removeReceiver(final String receiverMail) {
        if ((receiverMail != null) && !receiverMail.trim().equals("")) {
            // Removal matches the trimmed address.
            return this.receivers.remove(receiverMail.trim());
        }

        return false;
    }

    /**
     * Retorna a lista de destinatários
     * @return vetor Strings com o e-mail dos destinatários
     */
    public String[] getReceivers() {
        // Returns a new array each time. It never returns null and gives an empty array when there
        // are no receivers.
        if ((this.receivers != null) && (this.receivers.size() != 0)) {
            final String[] receiversList = new String[this.receivers.size()];

            for (int i = 0; i < this.receivers.size(); i++) {
                receiversList[i] = (String) this.receivers.get(i);
            }

            return receiversList;
        }

        return new String[0];
    }

    /**
     * Adiciona um arquivo como anexo
     * @param attach caminho do arquivo em disco
     */
    public void addAttach(final String attach) {
        // Blank or null paths are ignored. Paths are stored trimmed and are only opened when
        // sendMail runs.
        if ((attach != null) && !attach.trim().equals("")) {
            if (!this.attaches.contains(attach.trim())) {
                this.attaches.add(attach.trim());
            }
        }
    }

    /**
     * Remove um anexo
     * @param attachName nome do anexo a ser removido
     */
    public boolean removeAttach(final String attachName) {
        if ((attachName != null) && !attachName.trim().equals("")) {
            // Removal matches the trimmed path exactly as it was stored.
            return this.attaches.remove(attachName.trim());
        }

        return false;
    }

    /**
     * Retorna uma lista dos anexos adicionados
     * @return vetor de Strings com os anexos
     */
    public String[] getAttaches() {
        // Returns a new array each time. It never returns null and gives an empty array when there
        // are no attachments.
        if ((this.attaches != null) && (this.attaches.size() != 0)) {
            final String[] attachesList = new String[this.attaches.size()];

            for (int i = 0; i < this.attaches.size(); i++) {
                attachesList[i] = (String) this.attaches.get(i);
            }

            return attachesList;
        }

        return new String[0];
    }

    /**
     * Seta o corpo da mensagem
     * @param msg conteúdo da mensagem
     */
    public void setData(String msg) {
        // A null body is stored as an empty string.
        this.data = msg;

        if (this.data == null) {
            this.data = "";
        }

        // Remove every CR first and then turn each LF into CRLF, so mixed input ends up with
        // uniform CRLF endings. For example, "a\r\nb\nc" becomes "a\nb\nc" and then "a\r\nb\r\nc".
        // Because CRs are dropped before LFs are expanded, calling this again on its own output
        // changes nothing.
        this.data = this.data.replaceAll("[\\\r]", "");
        this.data = this.data.replaceAll("[\\\n]", "\\\r\\\n");
    }

    /**
     * Retorna o conteúdo da mensagem
     * @return conteúdo da mensagem
     */
    public String getData() {
        return this.data;
    }

    /**
     * Retorna o e-mail do remetente da mensagem
     * @return e-mail do remetente
     */
    public String getRemetentMail() {
        return this.remetentMail;
    }

    /**
     * Retorna a porta utilizada para a conexão com o servidor SMTP
     * @return porta para conexão
     */
    public int getPort() {
        return this.port;
    }

    /**
     * Retorna o stmp a ser conectado para envio da mensagem
     * @return o stmp a ser conectado
     */
    public String getSmtp() {
        return this.smtp;
    }

    /**
     * Retorna o assunto da mensagem
     * @return o assunto da mensagem
     */
    public String getSubject() {
        return this.subject;
    }

    /**
     * Seta o remetente da mensagem
     * @param mail e-mail do remetente
     */
    public void setRemetentMail(final String mail) {
        // A null sender address is stored as an empty string, so sendMail can build its commands
        // without a null check.
        this.remetentMail = mail;

        if (this.remetentMail == null) {
            this.remetentMail = "";
        }
    }

    /**
     * Seta a porta a ser conectada no servidor o servidor SMTP
     * @param port porta a ser acessada
     */
    public void setPort(final int port) {
        this.port = port;
    }

    /**
     * Seta o servidor SMTP a ser conectado
     * @param smtp servidor SMTP para enviar mensagens
     */
    public void setSmtp(final String smtp) {
        this.smtp = smtp;
    }

    /**
     * Seta o assunto da mensagem
     * @param subject assunto da mensagem
     */
    public void setSubject(final String subject) {
        // A null subject is stored as an empty string.
        this.subject = subject;

        if (this.subject == null) {
            this.subject = "";
        }
    }

    /**
     * Retorna o nome do remetente da mensagem
     * @return nome do remetente
     */
    public String getRemetentName() {
        return this.remetentName;
    }

    /**
     * Seta o nome do remetente
     * @param name nome do remetente
     */
    public void setRemetentName(final String name) {
        // A null name is stored as an empty string, which keeps the trim call in sendMail from
        // failing.
        this.remetentName = name;

        if (this.remetentName == null) {
            this.remetentName = "";
        }
    }

    /**
     * Descobre o content-type da mensagem
     * @return content-type da mensagem
     */
    public String getContentType() {
        return this.contentType;
    }

    /**
     * Seta o content-type da mensagem
     * @param contentType content-type
     */
    public void setContentType(final String contentType) {
        // No null check is done here, unlike the other text setters.
        this.contentType = contentType;
    }
} // Mail
