package com.dratefen.ticabusstreaming.utils;

import com.dratefen.ticabusstreaming.promos.Promo;

/**
 * A promo of type "promomovie"; PromoDownLoader fills the fields it inherits from Promo.
 */
public class PromoMovie extends Promo {
}
