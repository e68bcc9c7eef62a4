package com.fendavel.market.api.model;

/**
 * Identyfikator szablonu przedmiotu. Opakowany, żeby nie pomylić go z
 * biegnącym obok {@code quantity}.
 */
public record TemplateId(long value) {
}
