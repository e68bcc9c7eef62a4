/*
 * A single-method interface, so a lambda or method reference can supply connections; open may
 * throw SQLException.
 */
package com.fendavel.market.core.storage.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Come si ottiene una {@link Connection}.
 */
@FunctionalInterface
public interface ConnectionFactory {
    Connection open() throws SQLException;
}
