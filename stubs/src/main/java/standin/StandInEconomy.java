/*
 * Stand-in economy plug-in: balances per player UUID with two decimal places (amounts rounded
 * half-up), kept in <server>/economy.yml, written on every change and read at start. Withdrawing
 * more than the balance, or a negative amount either way, is refused. Thread-safe: the market
 * calls it from its own threads.
 */
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;

/** The stand-in economy. */
public final class StandInEconomy implements Economy {

    private static final int DIGITS = 2;

    private final Path file;
    private final Map<UUID, BigDecimal> balances = new TreeMap<>();

    /** Balances kept in {@code file} (read now if it exists). */
    public StandInEconomy(Path file) {
        this.file = file;
        Object saved = YamlFiles.read(file).get("balances");
        if (saved instanceof Map<?, ?> map) {
            map.forEach((k, v) -> balances.put(UUID.fromString(String.valueOf(k)),
                    new BigDecimal(String.valueOf(v)).setScale(DIGITS, RoundingMode.HALF_UP)));
        }
    }

    @Override
    public String getName() {
        return "StandInEconomy";
    }

    @Override
    public int fractionalDigits() {
        return DIGITS;
    }

    @Override
    public synchronized double getBalance(OfflinePlayer player) {
        return balance(player.getUniqueId()).doubleValue();
    }

    /** The exact balance of a player (0.00 when unknown). */
    public synchronized BigDecimal balance(UUID player) {
        return balances.getOrDefault(player, BigDecimal.ZERO.setScale(DIGITS));
    }

    /** Sets a balance (rounded to two places) and saves. */
    public synchronized void setBalance(UUID player, BigDecimal amount) {
        balances.put(player, amount.setScale(DIGITS, RoundingMode.HALF_UP));
        save();
    }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        BigDecimal a = round(amount);
        BigDecimal have = balance(player.getUniqueId());
        if (a.signum() < 0) {
            return failure(amount, have, "Cannot withdraw negative funds");
        }
        if (have.compareTo(a) < 0) {
            return failure(amount, have, "Insufficient funds");
        }
        return change(player.getUniqueId(), amount, have.subtract(a));
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        BigDecimal a = round(amount);
        BigDecimal have = balance(player.getUniqueId());
        if (a.signum() < 0) {
            return failure(amount, have, "Cannot deposit negative funds");
        }
        return change(player.getUniqueId(), amount, have.add(a));
    }

    private EconomyResponse change(UUID player, double amount, BigDecimal next) {
        setBalance(player, next);
        return new EconomyResponse(amount, next.doubleValue(), EconomyResponse.ResponseType.SUCCESS, null);
    }

    private static EconomyResponse failure(double amount, BigDecimal have, String why) {
        return new EconomyResponse(amount, have.doubleValue(), EconomyResponse.ResponseType.FAILURE, why);
    }

    private static BigDecimal round(double amount) {
        if (Double.isNaN(amount) || Double.isInfinite(amount)) {
            return BigDecimal.valueOf(-1);
        }
        return BigDecimal.valueOf(amount).setScale(DIGITS, RoundingMode.HALF_UP);
    }

    private void save() {
        Map<Object, Object> saved = new LinkedHashMap<>();
        balances.forEach((k, v) -> saved.put(k.toString(), v.toPlainString()));
        Map<Object, Object> root = new LinkedHashMap<>();
        root.put("balances", saved);
        YamlFiles.write(file, root);
    }
}
