/*
 * Empty public class with no fields or methods beyond the default constructor.
 */
package account;

public class AccountSession {
}
