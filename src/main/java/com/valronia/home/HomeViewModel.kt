package com.valronia.home

import com.valronia.R

/** Section chips shown on Home, each paired with its navigation action. */
internal val HomeChips = listOf(
    SectionChipUi(R.string.home_chip_manga, R.id.action_home_to_manga),
    SectionChipUi(R.string.home_chip_live_sports, R.id.action_home_to_liveSports),
    SectionChipUi(R.string.home_chip_radio, R.id.action_home_to_radio),
    SectionChipUi(R.string.home_chip_anime, R.id.action_home_to_anime),
    SectionChipUi(R.string.home_chip_kdrama, R.id.action_home_to_kdrama),
    SectionChipUi(R.string.home_chip_the_lab, R.id.action_home_to_theLab),
)
