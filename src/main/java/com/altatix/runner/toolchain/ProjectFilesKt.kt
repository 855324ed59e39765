package com.altatix.runner.toolchain
