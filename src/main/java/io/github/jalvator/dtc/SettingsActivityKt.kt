package io.github.jalvator.dtc
