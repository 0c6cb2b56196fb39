package ir.nornelor.goblin;

/** Sign-up by mobile number: Register2's form and flow, with the mobile number in place of the e-mail. */
public class Register extends Register2 {
	public Register() {
		contactField = "mobile";
		contactLabel = "شماره همراه *";
		byEmail = false;
	}
}
