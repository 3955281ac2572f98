/*
 * Lists which overlay is drawn over the board, with NONE meaning none.
 */
package de.zenlavia.jaipur.tv

enum class Overlay { NONE, RULES, LOG, STOCK, RESULT }
