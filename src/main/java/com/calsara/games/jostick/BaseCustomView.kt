/*
 * Implementers take an entity of type T through setData, which does nothing by default.
 */
package com.calsara.games.jostick

interface BaseCustomView<T> {
     fun setData(entity: T) {}
}
