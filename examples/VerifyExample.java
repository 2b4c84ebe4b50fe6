// A back end's use of the SDK:
// java -cp target/classes examples/VerifyExample.java ENDPOINT SECRET TOKEN [REMOTE_IP]

import com.elberix.simpleverify.SimpleVerify;
import com.elberix.simpleverify.SimpleVerifyException;
import com.elberix.simpleverify.VerifyResult;

public final class VerifyExample {
    public static void main(String[] args) {
        try {
            VerifyResult result = new SimpleVerify(args[1], args[0]).verify(args[2], args.length > 3 ? args[3] : null);
            System.out.println(result);
            System.out.println(result.success ? "verified" : "rejected");
        } catch (SimpleVerifyException e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
    }
}
