package com.jaldeza.delivery.controller;

import org.springframework.boot.SpringApplication;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class EchoController {
    @RequestMapping("/")
    @ResponseBody
    String home() {
        return "CD Service Container up and running";
    }

    public static void main(String[] args) {
        SpringApplication.run(EchoController.class, args);
    }
}
