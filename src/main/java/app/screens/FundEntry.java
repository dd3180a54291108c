/*
 * Mutable holder whose id is fixed at construction, while name and balance start as empty strings
 * and change only through their setters; the balance is kept as display text, not as a number.
 */
package app.screens;

/**
 * One fund of the finance summary: its id, name and formatted balance.
 */
public final class FundEntry {
    private final String id;
    private String name = "";
    private String balance = "";

    public FundEntry(String id) {
        this.id = id;
    }

    public final String getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getBalance() {
        return this.balance;
    }

    public final void setBalance(String balance) {
        this.balance = balance;
    }
}
