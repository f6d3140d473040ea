// Stand-in for the host's photo scale type X.0njV that the photo sizers X.0npI and X.0npL take.
package X

enum class `0njV` { FIT }
