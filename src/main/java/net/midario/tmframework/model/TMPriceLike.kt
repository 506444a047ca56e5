/*
 * Abstract base that makes each subclass both an entity and a price.
 */
package net.midario.tmframework.model

import base.BaseEntity

abstract class TMPriceLike : BaseEntity(), TMPriceInterface
