import br.com.brivenix.util.Mail;

/**
 * Exemplo de envio de e-mail com a classe Mail. Uso:
 * java -cp target/classes examples/SendMail.java HOST PORT FROM_MAIL FROM_NAME TO[,TO...] SUBJECT BODY [FILE...]
 */
public class SendMail {
    public static void main(final String[] args) throws Exception {
        final Mail mail = new Mail(args[0], Integer.parseInt(args[1]));
        mail.setRemetentMail(args[2]);
        mail.setRemetentName(args[3]);

        // TO is one comma-separated argument, and each part is added as its own receiver.
        for (final String receiver : args[4].split(",")) {
            mail.addReceiver(receiver);
        }

        mail.setSubject(args[5]);
        mail.setData(args[6]);

        // Arguments from index 7 on are attachment paths, so exactly seven arguments send no
        // attachment.
        for (int i = 7; i < args.length; i++) {
            mail.addAttach(args[i]);
        }

        mail.sendMail();
    }
}
