package com.zalsano.stratissdk.crypto

/**
 * A Keccak sponge configuration: the rate (bytes absorbed per permutation), the digest length in
 * bytes, and the domain-separation suffix padded onto the message.
 */
enum class KeccakParameter(val rateInBytes: Int, val outputLengthInBytes: Int, val d: Int) {
    // FIPS 202 SHAKE128: capacity 256 bits, suffix 1111; 256 bits of output
    SHAKE128(168, 32, 0x1F)
}
